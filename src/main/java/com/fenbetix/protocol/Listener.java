package com.fenbetix.protocol;

/**
 * Receives the messages a session gets.
 */
public interface Listener {
    /**
     * Called for each message that arrives on the session.
     */
    void handleMsg(Object session, Msg msg);
}
