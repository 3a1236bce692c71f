/*
 * A serializable host and port pair; build it with both values at once, or empty and then filled
 * in through the setters, which overwrite the fields directly.
 */
package com.fenbetix.protocol;

import java.io.Serializable;

/**
 * The host and port a session talks to.
 */
public class Target implements Serializable {
    protected String host;
    protected int port;

    public Target() {
    }

    public Target(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
