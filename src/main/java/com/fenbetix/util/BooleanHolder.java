package com.fenbetix.util;

/**
 * A boolean that a called method can change for its caller.
 */
public class BooleanHolder {
    /**
     * A plain field with no synchronization; a holder shared between threads needs outside
     * locking.
     */
    private boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
