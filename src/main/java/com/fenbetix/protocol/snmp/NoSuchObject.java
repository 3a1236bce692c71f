/*
 * Stateless noSuchObject varbind value: encode hands it to the encoder, which writes tag 128 and a
 * zero length byte with no content.
 */
package com.fenbetix.protocol.snmp;

/**
 * The noSuchObject exception value of a varbind.
 */
class NoSuchObject implements SnmpDataType {

    public NoSuchObject() {
    }

    public String toString() {
        return "(Snmp No Such Object) ";
    }

    public SnmpDataType copy() {
        return new NoSuchObject();
    }

    public int encode(BerEncoder e) throws SnmpEncodingException {
        return e.encodeNoSuchObject(this);
    }

    public String getTypeString() {
        return "NoSuchObject";
    }

    /**
     * Same number encodeNoSuchObject writes as the tag, so the reported type matches the wire tag.
     */
    public int getType() {
        return 128;
    }
}
