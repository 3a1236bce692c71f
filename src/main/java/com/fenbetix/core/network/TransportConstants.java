package com.fenbetix.core.network;

import java.io.Serializable;

/**
 * Values returned by getType of layers and servers: UDP is 0 and TCP is 1.
 */
public interface TransportConstants extends Serializable
{
    /** UDP(User Data Protocol) transport layer */
    public final static int UDP = 0;
    /** TCP(Transmission Control Protocol) transport layer */
    public final static int TCP = 1;
}
