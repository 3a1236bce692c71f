package com.fenbetix.protocol.snmp;

/**
 * An SNMP value: it knows its BER tag and how to write itself.
 */
public interface SnmpDataType {

    /**
     * The BER tag of this value.
     */
    int getType();

    /**
     * The name of the type, e.g. "INTEGER".
     */
    String getTypeString();

    /**
     * A copy of this value.
     */
    SnmpDataType copy();

    /**
     * Writes this value with the encoder.
     */
    int encode(BerEncoder encoder) throws SnmpEncodingException;
}
