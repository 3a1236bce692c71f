package com.fenbetix.util;

/**
 * A growable stack of ints.
 */
public class IntStack {
    private int[] items = new int[16];
    private int size = 0;

    public void push(int value) {
        if (size == items.length) {
            // Capacity doubles: 16, 32, 64, ...
            int[] bigger = new int[size * 2];
            System.arraycopy(items, 0, bigger, 0, size);
            items = bigger;
        }
        items[size++] = value;
    }

    /**
     * Removes and returns the top value.
     */
    public int pop() {
        // Popping an empty stack throws ArrayIndexOutOfBoundsException.
        return items[--size];
    }

    public void clear() {
        // The array is kept and only the count is reset.
        size = 0;
    }
}
