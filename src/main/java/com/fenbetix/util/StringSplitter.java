package com.fenbetix.util;

import java.util.Vector;

/**
 * Splits a String at a separator character. Empty parts are kept, so "a,,b" gives three parts
 * and "" gives one.
 */
public class StringSplitter {

    private StringSplitter() {
    }

    public static String[] parse(String s, char separator) {
        return parse(s, separator, false);
    }

    /**
     * Splits s at each separator; with trim set, each part is trimmed.
     */
    public static String[] parse(String s, char separator, boolean trim) {
        Vector parts = new Vector();
        int from = 0;
        int i;
        // Each separator ends a part, and the text after the last one is always added. n
        // separators give n+1 parts, e.g. "a,b," gives "a", "b", "".
        while ((i = s.indexOf(separator, from)) >= 0) {
            parts.add(s.substring(from, i));
            from = i + 1;
        }
        parts.add(s.substring(from));
        String[] result = new String[parts.size()];
        for (int j = 0; j < result.length; j++) {
            String part = (String) parts.get(j);
            result[j] = trim ? part.trim() : part;
        }
        return result;
    }
}
