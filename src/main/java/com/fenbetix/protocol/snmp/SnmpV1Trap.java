/*
 * Holds one SNMPv1 trap as mutable fields and passes its BER encoding to the encoder's
 * encodeV1Trap. The copy constructor behind copy() builds a new enterprise OID and agent address
 * from the source's ones, but it adds the same variable binding objects, so the copy and the
 * original share their bindings.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.Msg;

/**
 * An SNMPv1 Trap-PDU (-92, 0xA4): enterprise, agent address, generic and specific trap codes,
 * time stamp and the variable bindings.
 */
public class SnmpV1Trap implements SnmpDataType, Msg {
    SnmpOID enterprise;
    SnmpIpAddress agentAddress = new SnmpIpAddress();
    int genericTrap;
    int specificTrap;
    long timestamp;
    String community;
    SnmpVarBindList varBindList = new SnmpVarBindList();

    public SnmpV1Trap() {
        enterprise = new SnmpOID();
    }

    /**
     * @param enterprise the enterprise OID
     */
    public SnmpV1Trap(SnmpOID enterprise) {
        // The given OID object is kept as is, and agentAddress keeps its default empty address
        // until setIpAddress is called.
        this.enterprise = enterprise;
    }

    public SnmpV1Trap(SnmpV1Trap obj) {
        enterprise = new SnmpOID(obj.enterprise);
        agentAddress = new SnmpIpAddress(obj.agentAddress);
        genericTrap = obj.genericTrap;
        specificTrap = obj.specificTrap;
        timestamp = obj.timestamp;
        community = obj.community;
        // getVarBinds gives a new array, but the bindings in it are the source's objects, so
        // changing a binding changes it in both traps.
        varBindList.add(obj.getVarBinds());
    }

    public int getType() {
        // The Trap-PDU tag 0xA4 read as a signed Java byte gives -92.
        return -92;
    }

    public String getTypeString() {
        return "Trap";
    }

    public SnmpDataType copy() {
        return new SnmpV1Trap(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeV1Trap(this);
    }

    public SnmpOID getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(SnmpOID enterprise) {
        this.enterprise = enterprise;
    }

    /**
     * The agent address in dotted form.
     */
    public String getIpAddress() {
        return agentAddress.toString();
    }

    /**
     * Sets the agent address from its dotted form; null keeps the current one.
     */
    public void setIpAddress(String ip) {
        if (ip != null) {
            agentAddress = new SnmpIpAddress(ip);
        }
    }

    /**
     * The generic trap code, 0 (coldStart) to 6 (enterpriseSpecific).
     */
    public int getGeneric() {
        return genericTrap;
    }

    public void setGeneric(int generic) {
        genericTrap = generic;
    }

    public int getSpecific() {
        return specificTrap;
    }

    public void setSpecific(int specific) {
        specificTrap = specific;
    }

    /**
     * The time stamp in hundredths of a second.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public SnmpVarBind[] getVarBinds() {
        return varBindList.toArray();
    }

    public int getVarBindCount() {
        return varBindList.size();
    }

    public SnmpVarBind getVarBind(int index) {
        return varBindList.get(index);
    }

    public void addVarBind(SnmpVarBind vb) {
        varBindList.add(vb);
    }

    public void removeAllVarBinds() {
        // Shrinking the list to size 0 removes every binding.
        varBindList.removeFrom(0);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Trap: enterprise=").append(enterprise)
                .append(", agent=").append(agentAddress)
                .append(", generic=").append(genericTrap)
                .append(", specific=").append(specificTrap)
                .append(", timestamp=").append(timestamp);
        // Each binding goes on its own indented line after the header, and the community is left
        // out of the text.
        for (int i = 0; i < varBindList.size(); i++) {
            sb.append("\n  ").append(varBindList.get(i));
        }
        return sb.toString();
    }
}
