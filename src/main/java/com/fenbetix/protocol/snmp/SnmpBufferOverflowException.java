package com.fenbetix.protocol.snmp;

/**
 * Thrown when the encoded message does not fit the buffer.
 */
public class SnmpBufferOverflowException extends SnmpEncodingException {

    /**
     * An SnmpEncodingException, so callers catch it with other encoding errors.
     */
    public SnmpBufferOverflowException() {
        super("Buffer overflow");
    }

    public SnmpBufferOverflowException(String message) {
        super(message);
    }
}
