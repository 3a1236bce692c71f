package com.fenbetix.protocol.snmp;

import java.io.Serializable;

/**
 * The msgGlobalData of an SNMPv3 message (RFC 3412): msgID, msgMaxSize, msgFlags and
 * msgSecurityModel.
 */
class MessageHeader implements Serializable {
    int msgID;
    int maxSize;

    /**
     * The security level bits of msgFlags: 0, 1 (auth) or 3 (auth and priv).
     */
    byte flags;

    /**
     * The reportable bit (4) of msgFlags.
     */
    boolean reportable;
    int securityModel;

    /**
     * Encodes the msgGlobalData SEQUENCE; msgFlags is flags plus 4 when reportable.
     */
    void encode(BerEncoder enc) throws SnmpEncodingException {
        enc.beginSequence();
        try {
            enc.encodeIntegerValue(msgID);
            enc.encodeIntegerValue(maxSize);
            // msgFlags is one octet inside an OCTET STRING; flags 3 with reportable set gives 7.
            enc.encodeOctets(new byte[] {(byte) (reportable ? flags | 4 : flags)});
            enc.encodeIntegerValue(securityModel);
        } finally {
            // endBlock is in finally so the sequence is closed even when an encode call throws.
            enc.endBlock();
        }
    }

    public String toString() {
        return "msgID=" + msgID + ", maxSize=" + maxSize + ", flags=" + flags
                + ", reportable=" + reportable + ", securityModel=" + securityModel;
    }
}
