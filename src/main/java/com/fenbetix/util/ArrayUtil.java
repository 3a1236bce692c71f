package com.fenbetix.util;

/**
 * Byte array comparisons.
 */
public class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * True when both arrays hold the same bytes.
     */
    public static boolean compareArray(byte[] a, byte[] b) {
        // A null array throws NullPointerException here.
        return compareArray(a, 0, a.length, b, 0, b.length);
    }

    /**
     * True when lenA bytes of a from offA equal lenB bytes of b from offB.
     */
    public static boolean compareArray(byte[] a, int offA, int lenA, byte[] b, int offB, int lenB) {
        // Different lengths return false without reading any bytes. Offsets are not checked, so
        // reading past an end throws ArrayIndexOutOfBoundsException.
        if (lenA != lenB) {
            return false;
        }
        for (int i = 0; i < lenA; i++) {
            if (a[offA + i] != b[offB + i]) {
                return false;
            }
        }
        return true;
    }
}
