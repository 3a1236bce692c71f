package com.fenbetix.protocol.snmp;

/**
 * Thrown when a message fails the security checks.
 */
public class SnmpSecurityException extends SnmpDecodingException {

    /**
     * Extends SnmpDecodingException, so a catch of that type also takes security failures.
     */
    public SnmpSecurityException(String message) {
        super(message);
    }

    public SnmpSecurityException(String message, int code) {
        super(message, code);
    }
}
