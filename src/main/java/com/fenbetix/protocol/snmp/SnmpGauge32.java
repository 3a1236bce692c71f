/*
 * A 32-bit SNMP gauge on SnmpUInt, differing from Counter32 only in tag, name, copy type and
 * encoder call, and with no increment.
 */
package com.fenbetix.protocol.snmp;

/**
 * Internal Gauge32 data type.
 */
public class SnmpGauge32 extends SnmpUInt {

    public SnmpGauge32() {
        super();
    }

    public SnmpGauge32(long value) {
        super(value);
    }

    public SnmpGauge32(SnmpGauge32 obj) {
        super(obj);
    }

    public int getType() {
        // 66 is 0x42, the Gauge32 application tag.
        return 66;
    }

    public String getTypeString() {
        return "Gauge32";
    }

    public SnmpDataType copy() {
        return new SnmpGauge32(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeGauge32(this);
    }
}
