package com.fenbetix.protocol.snmp;

import com.fenbetix.util.DigitUtil;

import java.io.Serializable;

/**
 * The USM security parameters of an SNMPv3 message (RFC 3414 2.4).
 */
class SecurityParameters implements Serializable {
    /**
     * Defaults are empty arrays and an empty name, so a fresh object encodes as empty octet
     * strings.
     */
    byte[] engineID = new byte[0];
    int engineBoots;
    int engineTime;
    String userName = "";
    byte[] authParams = new byte[0];
    byte[] privParams = new byte[0];

    /**
     * Where the authentication parameters' tag is in the decoded message.
     */
    int offset;

    /**
     * Encodes the OCTET STRING that holds the UsmSecurityParameters SEQUENCE.
     */
    void encode(BerEncoder enc) throws SnmpEncodingException {
        // The SEQUENCE goes inside an OCTET STRING (tag 4), the form msgSecurityParameters takes.
        enc.beginTaggedBlock(4);
        try {
            enc.beginSequence();
            try {
                enc.encodeOctets(engineID);
                enc.encodeIntegerValue(engineBoots);
                enc.encodeIntegerValue(engineTime);
                enc.encodeOctets(DigitUtil.toBytes(userName));
                // Field order follows the UsmSecurityParameters SEQUENCE and must not change.
                enc.encodeOctets(authParams);
                enc.encodeOctets(privParams);
            } finally {
                enc.endBlock();
            }
        } finally {
            enc.endBlock();
        }
    }

    public String toString() {
        return "engineID=" + CryptoUtil.toHex(engineID) + ", engineBoots=" + engineBoots
                + ", engineTime=" + engineTime + ", userName=" + userName
                + ", authParams=" + CryptoUtil.toHex(authParams) + ", privParams=" + CryptoUtil.toHex(privParams);
    }
}
