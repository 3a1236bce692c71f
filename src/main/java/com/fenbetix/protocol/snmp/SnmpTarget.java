package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.Target;

/**
 * An SNMP agent to talk to: host and port with the communities and the SNMP version used.
 */
public class SnmpTarget extends Target {

    /**
     * Communities are stored as given; null is accepted and kept.
     */
    String readCommunity;
    String writeCommunity;

    /**
     * SNMP version: 0 = v1, 1 = v2c, 3 = v3.
     */
    int version;

    /**
     * Creates an SNMPv1 target.
     *
     * @param host      host name or IP address
     * @param port      UDP or TCP port
     * @param readCmty  community for GET requests
     * @param writeCmty community for SET requests
     */
    public SnmpTarget(String host, int port, String readCmty, String writeCmty) {
        // This form always makes a v1 target: version 0.
        this(host, port, readCmty, writeCmty, 0);
    }

    /**
     * Creates a target of the given SNMP version.
     *
     * @param version 0 = v1, 1 = v2c, 3 = v3
     */
    public SnmpTarget(String host, int port, String readCmty, String writeCmty, int version) {
        super(host, port);
        this.readCommunity = readCmty;
        this.writeCommunity = writeCmty;
        this.version = version;
    }

    public String getReadCommunity() {
        return readCommunity;
    }

    public String getWriteCommunity() {
        return writeCommunity;
    }

    public int getVersion() {
        return version;
    }

    /**
     * The value is not checked, so numbers other than 0, 1 and 3 are stored as they are.
     */
    public void setVersion(int version) {
        this.version = version;
    }
}
