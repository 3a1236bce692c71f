/*
 * An octet string of address bytes with tag 64, parsed from and printed as dotted decimal.
 */
package com.fenbetix.protocol.snmp;

import java.util.StringTokenizer;

/**
 * Internal IpAddress data type: an octet string of the four address bytes.
 */
public class SnmpIpAddress extends SnmpOctetString {

    public SnmpIpAddress() {
        super(new byte[4]);
    }

    public SnmpIpAddress(byte[] value) {
        super(value);
    }

    /**
     * @param ip dotted address, such as "192.168.0.1"
     */
    public SnmpIpAddress(String ip) {
        // The byte count follows the number of parts, so "10.0.0" gives three bytes;
        // StringTokenizer skips empty parts between dots.
        StringTokenizer st = new StringTokenizer(ip, ".");
        value = new byte[st.countTokens()];
        for (int i = 0; i < value.length; i++) {
            // Each part is cast to byte, so "192" is stored as -64 and "256" as 0; a part that is
            // not a number throws NumberFormatException.
            value[i] = (byte) Integer.parseInt(st.nextToken().trim());
        }
    }

    public SnmpIpAddress(SnmpIpAddress obj) {
        super(obj);
    }

    public int getType() {
        return 64;
    }

    public String getTypeString() {
        return "IpAddress";
    }

    /**
     * The address in dotted form.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            // Masking with 0xFF undoes the sign, printing the stored -64 as 192.
            sb.append(value[i] & 0xFF);
        }
        return sb.toString();
    }

    public SnmpDataType copy() {
        return new SnmpIpAddress(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeIpAddress(this);
    }
}
