package com.normerex.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeToolKit {
    public static Date getDateTime(long millis) {
        return new Date(millis);
    }

    /**
     * A short form of the time: "HH:mm" today, "MM-dd" earlier this year, "yyyy-MM-dd" before.
     * withTime adds the time to the last two; withSeconds adds the seconds to every time shown.
     */
    public static String getTimeStringAutoShort2(Date date, boolean withTime, boolean withSeconds) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String time = withSeconds ? "HH:mm:ss" : "HH:mm";
        String pattern;
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            pattern = withTime ? "yyyy-MM-dd " + time : "yyyy-MM-dd";
        } else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            pattern = withTime ? "MM-dd " + time : "MM-dd";
        } else {
            pattern = time;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Formats an epoch-milliseconds timestamp in the device's time zone; any other text comes
     * back unchanged.
     */
    public static String convertTimstampToDefaultTimeZone(String timestamp, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(timestamp.trim())));
        } catch (RuntimeException e) {
            return timestamp;
        }
    }

    /** "mm:ss" */
    public static String getMMSSFromSS(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
