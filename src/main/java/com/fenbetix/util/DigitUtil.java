package com.fenbetix.util;

/**
 * Conversions between text and bytes, one byte per character, and digit checks.
 */
public class DigitUtil {

    private DigitUtil() {
    }

    /**
     * Returns the low byte of each character, so byteToString gives the text back.
     */
    public static byte[] toBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    /**
     * True when every character is a decimal digit ("" counts as digits).
     */
    public static boolean isDigit(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ASCII digits pass; other Unicode digits return false.
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a String with one character for each byte (0..255).
     */
    public static String byteToString(byte[] b) {
        char[] c = new char[b.length];
        for (int i = 0; i < c.length; i++) {
            // The mask turns negative bytes into 128..255, so -1 becomes 255 instead of a negative
            // char.
            c[i] = (char) (b[i] & 0xff);
        }
        return new String(c);
    }

    /**
     * Same as byteToString(b).
     */
    public static String newString(byte[] b) {
        return byteToString(b);
    }

    /**
     * Removes every occurrence of part from text.
     */
    public static String remove(String text, String part) {
        // String.replace matches the literal text, not a regular expression.
        return text.replace(part, "");
    }
}
