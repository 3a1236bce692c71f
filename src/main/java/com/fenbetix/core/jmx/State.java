package com.fenbetix.core.jmx;

/**
 * An object with a state, an index into STATES.
 */
public interface State {
    /**
     * State names: 0 opening, 1 open, 2 closing, 3 closed.
     */
    String[] STATES = {"opening", "open", "closing", "closed"};

    /**
     * Returns the current state, an index into STATES.
     */
    int getState();

    /**
     * Returns the name of the current state.
     */
    String getStateString();
}
