package com.fenbetix.protocol.snmp;

/**
 * Thrown when a message cannot be decoded.
 */
public class SnmpDecodingException extends Exception {

    private int errorCode;

    public SnmpDecodingException(String message) {
        super(message);
    }

    /**
     * The one-argument constructor leaves the code at 0.
     */
    public SnmpDecodingException(String message, int code) {
        super(message);
        errorCode = code;
    }

    /**
     * The error code given, 0 when none.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
