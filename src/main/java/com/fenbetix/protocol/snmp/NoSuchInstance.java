/*
 * Stateless noSuchInstance varbind value: encode hands it to the encoder, which writes tag 129 and
 * a zero length byte with no content.
 */
package com.fenbetix.protocol.snmp;

/**
 * The noSuchInstance exception value of a varbind.
 */
class NoSuchInstance implements SnmpDataType {

    public NoSuchInstance() {
    }

    public String toString() {
        return "No Such Instance";
    }

    public SnmpDataType copy() {
        return new NoSuchInstance();
    }

    public int encode(BerEncoder e) throws SnmpEncodingException {
        return e.encodeNoSuchInstance(this);
    }

    public String getTypeString() {
        return "NoSuchInstance";
    }

    /**
     * Same number encodeNoSuchInstance writes as the tag, so the reported type matches the wire
     * tag.
     */
    public int getType() {
        return 129;
    }
}
