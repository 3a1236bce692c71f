/*
 * An octet string with the Opaque tag 68 (0x44) and its own encoder call, always printed as hex.
 */
package com.fenbetix.protocol.snmp;

/**
 * Internal Opaque data type: an octet string with its own tag.
 */
public class SnmpOpaque extends SnmpOctetString {

    public SnmpOpaque() {
        super();
    }

    public SnmpOpaque(byte[] value) {
        super(value);
    }

    public SnmpOpaque(SnmpOpaque obj) {
        super(obj);
    }

    public int getType() {
        return 68;
    }

    public String getTypeString() {
        return "Opaque";
    }

    public String toString() {
        // Unlike the parent, printable bytes are still shown in hex: {0x41, 0x42} prints as "41
        // 42", not "AB".
        return toHex(value);
    }

    public SnmpDataType copy() {
        return new SnmpOpaque(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeOpaque(this);
    }
}
