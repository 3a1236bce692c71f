/*
 * A signed 32-bit SNMP INTEGER held in a plain int, with equality, hash and decimal text all taken
 * from that number.
 */
package com.fenbetix.protocol.snmp;

/**
 * Internal INTEGER data type.
 */
public class SnmpInt implements SnmpDataType {
    int value;

    public SnmpInt() {
        value = 0;
    }

    public SnmpInt(int value) {
        this.value = value;
    }

    public SnmpInt(SnmpInt obj) {
        value = obj.value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getType() {
        // 2 is the universal BER tag for INTEGER.
        return 2;
    }

    public String getTypeString() {
        return "Integer";
    }

    public String toString() {
        return value + "";
    }

    public SnmpDataType copy() {
        return new SnmpInt(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeInt(this);
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        // instanceof lets a subclass instance with the same number count as equal.
        if (!(obj instanceof SnmpInt)) return false;
        return ((SnmpInt) obj).value == value;
    }

    public int hashCode() {
        // The number itself is the hash, so equal values hash alike.
        return value;
    }
}
