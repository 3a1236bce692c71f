package com.fenbetix.util;

/**
 * A span of time in milliseconds, shown as days and h:mm:ss.hh.
 */
public class TimeSpan {
    private long millis;

    public TimeSpan(long millis) {
        this.millis = millis;
    }

    /**
     * For example 93784050 ms gives "1 day, 2:03:04.05" and 1000 ms gives "0 days, 0:00:01.00".
     */
    public String toString() {
        // Works in hundredths of a second, so the last millisecond digit is dropped. A day is
        // 8640000 hundredths, an hour 360000 and a minute 6000.
        long hundredths = millis / 10;
        long days = hundredths / 8640000;
        long hours = hundredths / 360000 % 24;
        long minutes = hundredths / 6000 % 60;
        long seconds = hundredths / 100 % 60;
        long rest = hundredths % 100;
        return days + (days == 1 ? " day, " : " days, ") + hours + ":" + twoDigits(minutes) + ":"
                + twoDigits(seconds) + "." + twoDigits(rest);
    }

    private static String twoDigits(long n) {
        // Only fields below 100 reach here, so two digits always suffice.
        return n < 10 ? "0" + n : "" + n;
    }
}
