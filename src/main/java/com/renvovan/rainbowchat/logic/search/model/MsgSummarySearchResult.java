package com.renvovan.rainbowchat.logic.search.model;

import java.io.Serializable;

/**
 * The chat-record hits in one conversation: chatType 0 for a chat with the user dataId, 2 for the
 * group dataId; with exactly one hit also that message's fingerprint, date (ms) and text.
 */
public class MsgSummarySearchResult implements Serializable {
    private final int chatType;
    private final String dataId;
    private final int resultCount;
    private final String fp;
    private final long date;
    private final String text;

    public MsgSummarySearchResult(int chatType, String dataId, int resultCount, String fp, long date, String text) {
        this.chatType = chatType;
        this.dataId = dataId;
        this.resultCount = resultCount;
        this.fp = fp;
        this.date = date;
        this.text = text;
    }

    public int getChatType() {
        return chatType;
    }

    public String getDataId() {
        return dataId;
    }

    public int getResultCount() {
        return resultCount;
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
}
