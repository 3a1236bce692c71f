package com.fenbetix.protocol.snmp;

import java.util.Hashtable;

/**
 * The <code>SnmpTrap</code> class represents a v2c/v2u/v3 trap PDU.
 * <ul>
 * <li>The first variable binding in a SNMPv2c/v2u/v3 trap PDU should be SNMPv2-MIB::sysUpTime.0
 * <li>The second variable binding should be SNMPv2-MIB::snmpTrapOID.0
 * <li>A variable binding SNMPv2-MIB::snmpTrapEnterprise.0 is optional
 * </ul>
 *
 * @see com.fenbetix.protocol.snmp.SnmpPdu
 */
public class SnmpTrap extends SnmpV2Notification{
    /**
     * This table is shared by every instance. It maps the standard generic trap OIDs to v1
     * generic-trap codes 0 to 5, and each constructor refills it with the same entries.
     */
    static Hashtable trapCodes = new Hashtable();

    SnmpTrap(){
        super();
        trapCodes.put(COLD_START_TRAP_OID, new Integer(0));
        trapCodes.put(WARM_START_TRAP_OID, new Integer(1));
        trapCodes.put(LINK_DOWN_TRAP_OID, new Integer(2));
        trapCodes.put(LINK_UP_TRAP_OID, new Integer(3));
        trapCodes.put(AUTHENTICATION_FAILURE_TRAP_OID, new Integer(4));
        trapCodes.put(EGPNEIGHBOR_LOSS_OID, new Integer(5));

        version = 1;
        // -89 is 0xA7 as a signed byte, the SNMPv2-Trap PDU tag.
        setCommand(-89);
    }

    /**
     * Constructor for V2 trap.
     * @param requestId request ID
     * @param trapOID trap OID
     * @param vb variable bindings
     */
    public SnmpTrap(long requestId, SnmpOID trapOID, SnmpVarBind[] vb) {
        super(requestId, trapOID, vb);
        trapCodes.put(COLD_START_TRAP_OID, new Integer(0));
        trapCodes.put(WARM_START_TRAP_OID, new Integer(1));
        trapCodes.put(LINK_DOWN_TRAP_OID, new Integer(2));
        trapCodes.put(LINK_UP_TRAP_OID, new Integer(3));
        trapCodes.put(AUTHENTICATION_FAILURE_TRAP_OID, new Integer(4));
        trapCodes.put(EGPNEIGHBOR_LOSS_OID, new Integer(5));
        setCommand(-89);
    }

    public SnmpTrap(long requestId, SnmpOID trapOID) {
        this(requestId, trapOID, null);
    }

    public SnmpTrap(SnmpTrap obj){
        super(obj);
        trapCodes.put(COLD_START_TRAP_OID, new Integer(0));
        trapCodes.put(WARM_START_TRAP_OID, new Integer(1));
        trapCodes.put(LINK_DOWN_TRAP_OID, new Integer(2));
        trapCodes.put(LINK_UP_TRAP_OID, new Integer(3));
        trapCodes.put(AUTHENTICATION_FAILURE_TRAP_OID, new Integer(4));
        trapCodes.put(EGPNEIGHBOR_LOSS_OID, new Integer(5));
    }

    public int getType(){
        return -89;
    }

    public String getTypeString(){
        return "V2Trap";
    }

    /**
     * This is the fallback enterprise OID for the v1 trap when neither the trap OID nor an
     * snmpTrapEnterprise.0 binding supplies one.
     */
    static final SnmpOID snmpTrapsOid = new SnmpOID(".1.3.6.1.6.3.1.1.5");

    /**
     * Convert this v2c/v2u/v3 trap PDU to version 1 trap PDU.
     * @return version 1 trap PDU (SnmpV1Trap)
     * @see com.fenbetix.protocol.snmp.SnmpV1Trap
     */
    public SnmpV1Trap toV1Trap(){
        return toV1Trap(getIpAddress());
    }

    /**
     * Convert this v2c/v2u/v3 trap PDU to version 1 trap PDU. This method also considers
     * the IP address. In a v2 trap, the PDU does not contain the IP address of the sender of this trap.
     * For developers who are interested in the IP address, they should
     * first get the IP address from <code>InetAddress</code> and then
     * call this method, e.g., <code>toV1Trap(sender.getHostAddress())</code>.
     * @param sender IP address String of the trap sender.
     * @return version 1 trap PDU (SnmpV1Trap)
     * @see com.fenbetix.protocol.snmp.SnmpV1Trap
     */
    public SnmpV1Trap toV1Trap(String sender){
        SnmpV1Trap trap = null;
        SnmpVarBind[] vars = getObjects();

        boolean[] bDel = new boolean[vars.length];
        //get trap code for builtin trap in v2c/v2u/v3, e.g. coldstart, warmstart
        SnmpVarBind vb = varBindList.get(1);
        //should be trap OID
        SnmpOID trapOid = (SnmpOID) vb.getValue();
        Integer nCode = (Integer)trapCodes.get(trapOid);
        int nSpecific = 0;
        if(nCode==null){
            // For unknown trap OIDs, a next-to-last sub-identifier of 0 is dropped along with the
            // last one. For example, .1.3.6.1.4.1.9.0.5 gives enterprise .1.3.6.1.4.1.9 and
            // specific 5. Otherwise only the last sub-identifier is removed. The OID needs at
            // least two sub-identifiers.
            if(trapOid.get(trapOid.getLength()-2)==0){
                trap = new SnmpV1Trap(trapOid.suboid(0,trapOid.getLength()-2));
            }else{
                trap = new SnmpV1Trap(trapOid.suboid(0,trapOid.getLength()-1));
            }
            nSpecific = (int)trapOid.get(trapOid.getLength()-1);
        }


        // The enterprise is taken from snmpTrapEnterprise.0 only when it was not already derived
        // from the trap OID, and only then is that binding omitted. Counter64 values (type 70) are
        // always dropped.
        for(int i=0; i<vars.length; i++){
            if(trap == null && vars[i].getName().equals(SNMP_TRAP_ENTERPRISE_OID)){
                trap = new SnmpV1Trap((SnmpOID)(vars[i].getValue()));
                bDel[i] = true;
            }else if(vars[i].getValue().getType() == 70){
                // 64-bit counters are dropped from v1 traps
                bDel[i] = true;
            }
        }

        if(trap == null){
            trap = new SnmpV1Trap(snmpTrapsOid);
        }
        for(int i=0; i<vars.length; i++){
            if(bDel[i] == false){
                trap.addVarBind(vars[i]);
            }
        }

        // Binding 0 must hold TimeTicks, or the cast fails.
        trap.setTimestamp(((SnmpTimeTicks)(varBindList.get(0).getValue())).getValue());
        trap.setIpAddress(sender);


        if(nCode == null){
            trap.setSpecific(nSpecific);
            // Generic code 6 is enterpriseSpecific.
            trap.setGeneric(6);
        }else{
            trap.setGeneric(nCode.intValue());
        }
        trap.setCommunity(getCommunity());
        return trap;
    }

    public SnmpDataType copy() {
        return new SnmpTrap(this);
    }
}
