package com.fenbetix.protocol.snmp;

import java.util.StringTokenizer;

/**
 * Internal OBJECT IDENTIFIER data type: the arcs as an int array, each read as unsigned.
 */
public class SnmpOID implements SnmpDataType, Comparable {
    /**
     * Arcs above 2147483647 are stored as negative ints; get, compareTo and toString read them
     * back as unsigned.
     */
    int[] value;

    public SnmpOID() {
        value = new int[0];
    }

    /**
     * @param oid numeric OID, such as "1.3.6" or ".1.3.6"
     */
    public SnmpOID(String oid) {
        setValue(oid);
    }

    public SnmpOID(int[] value) {
        setValue(value);
    }

    public SnmpOID(SnmpOID oid) {
        setValue(oid.value);
    }

    public int[] getValue() {
        return value;
    }

    public void setValue(int[] value) {
        // Cloned so later changes to the caller's array do not reach this OID.
        this.value = value.clone();
    }

    /**
     * Sets the arcs from a numeric OID string, with or without the leading dot.
     */
    public void setValue(String oid) {
        // parse builds a new array, so no clone is needed.
        value = parse(oid);
    }

    private static int[] parse(String oid) {
        StringTokenizer st = new StringTokenizer(oid, ".");
        int[] arcs = new int[st.countTokens()];
        for (int i = 0; i < arcs.length; i++) {
            // Read as long and cast so arcs up to 4294967295 fit: 4294967295 is stored as -1. The
            // tokenizer skips empty parts, so a leading dot or "1..3" does no harm.
            arcs[i] = (int) Long.parseLong(st.nextToken().trim());
        }
        return arcs;
    }

    /**
     * Appends the arcs of a numeric string such as ".0" or "2.3".
     * @return this OID
     */
    public SnmpOID append(String oid) {
        int[] arcs = parse(oid);
        int[] v = new int[value.length + arcs.length];
        System.arraycopy(value, 0, v, 0, value.length);
        System.arraycopy(arcs, 0, v, value.length, arcs.length);
        value = v;
        return this;
    }

    /**
     * Appends the given arcs.
     * @return this OID
     */
    public SnmpOID append(long[] arcs) {
        int[] v = new int[value.length + arcs.length];
        System.arraycopy(value, 0, v, 0, value.length);
        for (int i = 0; i < arcs.length; i++) {
            // The cast keeps the low 32 bits, so values up to 2^32 - 1 come back unchanged through
            // get.
            v[value.length + i] = (int) arcs[i];
        }
        value = v;
        return this;
    }

    /**
     * The arc at the index, as an unsigned number.
     */
    public long get(int index) {
        // Stored -1 comes back as 4294967295.
        return value[index] & 0xFFFFFFFFL;
    }

    public int getLength() {
        return value.length;
    }

    /**
     * The arcs from start to the end.
     */
    public SnmpOID suboid(int start) {
        return suboid(start, value.length);
    }

    /**
     * The arcs from start up to end, end excluded.
     */
    public SnmpOID suboid(int start, int end) {
        // end below start throws NegativeArraySizeException; indexes outside the arcs throw from
        // arraycopy.
        int[] v = new int[end - start];
        System.arraycopy(value, start, v, 0, v.length);
        SnmpOID oid = new SnmpOID();
        // Assigned directly, not through setValue, as v is new and held nowhere else.
        oid.value = v;
        return oid;
    }

    /**
     * True when the first arcs of this OID are those of the given one.
     */
    public boolean startsWith(SnmpOID oid) {
        if (oid.value.length > value.length) {
            return false;
        }
        for (int i = 0; i < oid.value.length; i++) {
            // Signed comparison is enough for equality.
            if (value[i] != oid.value[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the last arcs of this OID are those of the numeric string, such as ".0".
     */
    public boolean endsWith(String oid) {
        int[] arcs = parse(oid);
        if (arcs.length > value.length) {
            return false;
        }
        int off = value.length - arcs.length;
        for (int i = 0; i < arcs.length; i++) {
            if (value[off + i] != arcs[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares arc by arc as unsigned numbers; a prefix comes first.
     */
    public int compareTo(Object obj) {
        // Anything but an SnmpOID throws ClassCastException.
        int[] other = ((SnmpOID) obj).value;
        int n = Math.min(value.length, other.length);
        for (int i = 0; i < n; i++) {
            long a = value[i] & 0xFFFFFFFFL;
            long b = other[i] & 0xFFFFFFFFL;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        // Equal up to the shorter length: the shorter comes first, so .1.3 sorts before .1.3.6.
        return value.length - other.length;
    }

    /**
     * Equal to an OID with the same arcs, or to its numeric string (with or without the leading dot).
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof String) {
            String s = (String) obj;
            // A String matches by dotted form, so "1.3.6" and ".1.3.6" both equal .1.3.6.
            return toString().equals(s.startsWith(".") ? s : "." + s);
        }
        if (!(obj instanceof SnmpOID)) return false;
        return java.util.Arrays.equals(value, ((SnmpOID) obj).value);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }

    /**
     * The OID with a leading dot, such as ".1.3.6.1"; "" when empty.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            // Masked so stored -1 prints as 4294967295.
            sb.append('.').append(value[i] & 0xFFFFFFFFL);
        }
        return sb.toString();
    }

    public int getType() {
        return 6;
    }

    public String getTypeString() {
        return "ObjectID";
    }

    public SnmpDataType copy() {
        return new SnmpOID(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeOidObject(this);
    }
}
