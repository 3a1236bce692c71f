package com.fenbetix.protocol.snmp;

/**
 * Internal BITS data type: bit 0 is the high bit of the first byte.
 */
public class SnmpBits implements SnmpDataType {
    byte[] value;

    public SnmpBits() {
        value = new byte[0];
    }

    public SnmpBits(byte[] value) {
        this.value = value;
    }

    public SnmpBits(SnmpBits obj) {
        // Clones the bytes; the byte[] constructor and setValue keep the caller's array.
        value = obj.value.clone();
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public int getType() {
        return 3;
    }

    public String getTypeString() {
        return "BITS";
    }

    /**
     * The numbers of the set bits, such as "{0, 2}" for the byte a0.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        boolean first = true;
        for (int i = 0; i < value.length * 8; i++) {
            // Bit i is in byte i / 8, counted from the high bit: bit 10 is 0x20 of the second
            // byte. An empty value gives "{}".
            if ((value[i / 8] & (0x80 >> (i % 8))) != 0) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(i);
            }
        }
        return sb.append('}').toString();
    }

    public SnmpDataType copy() {
        return new SnmpBits(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeBits(this);
    }
}
