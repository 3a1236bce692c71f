package com.fenbetix.protocol.snmp;

/**
 * Thrown when a message cannot be encoded.
 */
public class SnmpEncodingException extends Exception {

    /**
     * Static, so one value shared by every instance and thread.
     */
    public static int controlFlag = 0;

    public SnmpEncodingException(String message) {
        super(message);
    }
}
