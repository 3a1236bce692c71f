package com.fenbetix.util;

import java.util.Hashtable;

/**
 * A synchronized map with int keys.
 */
public class IntKeyMap {
    private Hashtable map = new Hashtable();

    /**
     * Returns the value stored before under the key, or null.
     */
    public Object put(int key, Object value) {
        // Hashtable does not take null, so a null value throws NullPointerException.
        return map.put(Integer.valueOf(key), value);
    }

    public Object get(int key) {
        return map.get(Integer.valueOf(key));
    }

    /**
     * Returns the removed value, or null.
     */
    public Object remove(int key) {
        return map.remove(Integer.valueOf(key));
    }
}
