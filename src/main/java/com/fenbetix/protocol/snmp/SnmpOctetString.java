package com.fenbetix.protocol.snmp;

/**
 * Internal OCTET STRING data type.
 */
public class SnmpOctetString implements SnmpDataType {
    byte[] value;

    public SnmpOctetString() {
        value = new byte[0];
    }

    public SnmpOctetString(String value) {
        // String.getBytes uses the platform default charset.
        this.value = value.getBytes();
    }

    public SnmpOctetString(byte[] value) {
        // Keeps the array given, not a copy; changes to it show in this value.
        this.value = value;
    }

    public SnmpOctetString(SnmpOctetString obj) {
        // Cloned, so the copy and the original have separate bytes.
        value = obj.value.clone();
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value.getBytes();
    }

    public int getType() {
        return 4;
    }

    public String getTypeString() {
        return "OctetString";
    }

    /**
     * The text when every byte is printable, else the bytes in hex, such as "0a 0b".
     */
    public String toString() {
        if (isPrintable(value)) {
            return new String(value);
        }
        return toHex(value);
    }

    static boolean isPrintable(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            // Only 32 to 126 plus tab, CR and LF count as printable; any byte above 126, as in
            // UTF-8 text beyond ASCII, makes the whole value print as hex.
            if ((c < 32 || c > 126) && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * The bytes in hex, two digits each, separated by spaces.
     */
    static String toHex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            int c = b[i] & 0xFF;
            sb.append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * The bytes of a string as toString prints them: hex pairs such as "0a 0b" are read as hex,
     * anything else as text.
     */
    public static byte[] getBytes(String s) {
        // Exactly two hex digits per pair with single spaces: "0a 0b" is hex, "0a0b" stays text.
        // Text that looks like hex, such as "ab", becomes the one byte 0xab.
        if (!s.matches("[0-9a-fA-F]{2}( [0-9a-fA-F]{2})*")) {
            return s.getBytes();
        }
        // n pairs take 3n - 1 characters: "0a 0b" has length 5 and gives 2 bytes.
        byte[] b = new byte[(s.length() + 1) / 3];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 3, i * 3 + 2), 16);
        }
        return b;
    }

    public SnmpDataType copy() {
        return new SnmpOctetString(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeOctetString(this);
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        // getClass rather than instanceof, so an SnmpIpAddress never equals an SnmpOctetString
        // with the same bytes.
        if (obj == null || obj.getClass() != getClass()) return false;
        return java.util.Arrays.equals(value, ((SnmpOctetString) obj).value);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }
}
