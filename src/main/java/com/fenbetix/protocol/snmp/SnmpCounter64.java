/*
 * A 64-bit SNMP counter kept as a BigInteger, compared, hashed and printed by that number, and
 * written through the encoder's Counter64 method.
 */
package com.fenbetix.protocol.snmp;

import java.math.BigInteger;

/**
 * Internal Counter64 data type.
 */
public class SnmpCounter64 implements SnmpDataType {
    BigInteger value;

    public SnmpCounter64() {
        value = BigInteger.ZERO;
    }

    public SnmpCounter64(long value) {
        this.value = BigInteger.valueOf(value);
    }

    public SnmpCounter64(BigInteger value) {
        // Stored as given; a null value makes toString, equals and hashCode throw
        // NullPointerException.
        this.value = value;
    }

    public SnmpCounter64(SnmpCounter64 obj) {
        // Sharing the BigInteger is enough for a copy, since BigInteger is immutable.
        value = obj.value;
    }

    public BigInteger getValue() {
        return value;
    }

    public void setValue(BigInteger value) {
        this.value = value;
    }

    public int getType() {
        // 70 is 0x46, the BER application tag for Counter64.
        return 70;
    }

    public String getTypeString() {
        return "Counter64";
    }

    public String toString() {
        return value.toString();
    }

    public SnmpDataType copy() {
        return new SnmpCounter64(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeCounter64(this);
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof SnmpCounter64)) return false;
        return value.equals(((SnmpCounter64) obj).value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
