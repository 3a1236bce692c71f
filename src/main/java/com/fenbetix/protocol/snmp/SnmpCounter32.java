/*
 * A 32-bit SNMP counter value built on SnmpUInt, which holds the number; this subclass adds an
 * increment and supplies its own tag, name, copy and encoder call.
 */
package com.fenbetix.protocol.snmp;

/**
 * Internal Counter32 data type.
 */
public class SnmpCounter32 extends SnmpUInt {

    public SnmpCounter32() {
        super();
    }

    public SnmpCounter32(long value) {
        super(value);
    }

    public SnmpCounter32(SnmpCounter32 obj) {
        super(obj);
    }

    /**
     * Adds one; 4294967295 wraps to 0.
     */
    public void inc() {
        setValue(value + 1);
    }

    public int getType() {
        // 65 is 0x41, the BER application tag for Counter32.
        return 65;
    }

    public String getTypeString() {
        return "Counter32";
    }

    public SnmpDataType copy() {
        return new SnmpCounter32(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeCounter32(this);
    }
}
