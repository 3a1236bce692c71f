package com.fenbetix.protocol;

/**
 * A message delivered to listeners.
 */
public interface Msg {
    /**
     * Returns the message's type.
     */
    int getType();
}
