/*
 * The stateless SNMP NULL value with universal tag 5; copy returns a fresh instance.
 */
package com.fenbetix.protocol.snmp;

/**
 * Internal NULL data type.
 */
public class SnmpNull implements SnmpDataType {

    public SnmpNull() {
    }

    public int getType() {
        return 5;
    }

    public String getTypeString() {
        return "Null";
    }

    public String toString() {
        return "NULL";
    }

    public SnmpDataType copy() {
        // Without an equals override, two instances are equal only when they are the same object.
        return new SnmpNull();
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeNullValue(this);
    }
}
