package com.fenbetix.util;

/**
 * Simple static logger. Debug lines go to System.out, the other levels to System.err. The level
 * comes from the system property "fenbetix.log.level" (0 debug, 1 info, 2 warn, 3 error), 1 by
 * default.
 */
public class Logger {
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;

    /**
     * The property is read once, when the class loads. If it is unset or not a number, the level
     * is INFO. Later changes to the property have no effect.
     */
    private static int level = Integer.getInteger("fenbetix.log.level", INFO).intValue();

    /**
     * Touched by Session; nothing else sets it.
     */
    public static int counter = 0;

    private Logger() {
    }

    /**
     * Returns the current level, 0 meaning debug.
     */
    public static int getLevelInt() {
        return level;
    }

    public static void debug(String msg) {
        // A higher number is quieter: 4 or more silences everything, and any negative level prints
        // all.
        if (level <= DEBUG) {
            System.out.println("DEBUG: " + msg);
        }
    }

    /**
     * Logs a debug message followed by a number.
     */
    public static void debug(String msg, int value) {
        if (level <= DEBUG) {
            System.out.println("DEBUG: " + msg + " " + value);
        }
    }

    public static void info(String msg) {
        if (level <= INFO) {
            System.err.println("INFO: " + msg);
        }
    }

    public static void warn(String msg) {
        if (level <= WARN) {
            System.err.println("WARN: " + msg);
        }
    }

    public static void warn(Throwable t) {
        if (level <= WARN) {
            // printStackTrace writes to System.err, so the prefix and the trace share one stream.
            System.err.print("WARN: ");
            t.printStackTrace();
        }
    }

    public static void error(String msg) {
        if (level <= ERROR) {
            System.err.println("ERROR: " + msg);
        }
    }

    public static void error(Throwable t) {
        if (level <= ERROR) {
            System.err.print("ERROR: ");
            t.printStackTrace();
        }
    }

    /**
     * Prints and returns a hex dump of the whole array.
     */
    public static String hexDump(byte[] data) {
        return hexDump(data, 0, data.length);
    }

    /**
     * Prints and returns a hex dump of len bytes from off: 16 bytes a line, each line led by its
     * offset and followed by the printable characters.
     */
    public static String hexDump(byte[] data, int off, int len) {
        StringBuffer sb = new StringBuffer();
        // i counts from off, so the printed offsets start at 0000 whatever off is.
        for (int i = 0; i < len; i += 16) {
            String pos = Integer.toHexString(i);
            // Padded to at least 4 hex digits; past 0xffff more digits appear, as in 10000.
            for (int k = pos.length(); k < 4; k++) {
                sb.append('0');
            }
            sb.append(pos).append(": ");
            StringBuffer text = new StringBuffer();
            for (int j = 0; j < 16; j++) {
                if (i + j < len) {
                    int b = data[off + i + j] & 0xff;
                    // One hex digit is padded, so 0x0a prints as "0a".
                    if (b < 16) {
                        sb.append('0');
                    }
                    sb.append(Integer.toHexString(b)).append(' ');
                    // Only ASCII 32..126 is shown; every other byte shows as '.'.
                    text.append(b >= 32 && b < 127 ? (char) b : '.');
                } else {
                    // Three spaces per missing byte match "xx ", which keeps the text column lined
                    // up on a short last line.
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        String dump = sb.toString();
        // Printed whatever the log level is.
        System.out.print(dump);
        return dump;
    }
}
