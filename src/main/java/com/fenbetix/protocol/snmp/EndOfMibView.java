/*
 * Stateless endOfMibView varbind value: encode hands it to the encoder, which writes tag 130 and a
 * zero length byte with no content.
 */
package com.fenbetix.protocol.snmp;

/**
 * The endOfMibView exception value of a varbind.
 */
class EndOfMibView implements SnmpDataType {

    public EndOfMibView() {
    }

    public String toString() {
        return "(Snmp End Of Mib View) ";
    }

    public SnmpDataType copy() {
        return new EndOfMibView();
    }

    public int encode(BerEncoder e) throws SnmpEncodingException {
        return e.encodeEndOfMibView(this);
    }

    public String getTypeString() {
        return "EndOfMibView";
    }

    /**
     * Same number encodeEndOfMibView writes as the tag, so the reported type matches the wire tag.
     */
    public int getType() {
        return 130;
    }
}
