package com.fenbetix.protocol;

import java.io.IOException;

/**
 * Thrown when no answer came within the timeout after the last try.
 */
public class TimeoutException extends IOException {
    /**
     * An IOException, so callers catching IOException also catch timeouts.
     */
    public TimeoutException(String message) {
        super(message);
    }
}
