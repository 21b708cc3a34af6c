/*
 * Holds one message hit's fields, set once in the constructor and only read back through the
 * getters. No argument is checked, so any string here is whatever the caller passed, null
 * included.
 */
package com.renvovan.rainbowchat.logic.search.model;

/** One chat message that a search hit: its fingerprint, date (ms), text and sender. */
public class MsgDetailSearchResult {
    private final String fp;
    private final long date;
    private final String text;
    private final String senderId;
    private final String senderDisplayName;

    public MsgDetailSearchResult(String fp, long date, String text, String senderId, String senderDisplayName) {
        this.fp = fp;
        this.date = date;
        this.text = text;
        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
    }

    public String getFp() {
        return fp;
    }

    public long getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }
}
