package com.fenbetix.protocol.snmp;

/**
 * A v2c/v3 notification PDU. Its first binding is sysUpTime.0 (TimeTicks), its second
 * snmpTrapOID.0 (the trap OID); the bindings after them are the notification's objects.
 */
public class SnmpV2Notification extends SnmpPdu {
    public static final SnmpOID SYS_UP_TIME_OID = new SnmpOID(".1.3.6.1.2.1.1.3.0");
    public static final SnmpOID SNMP_TRAP_OID = new SnmpOID(".1.3.6.1.6.3.1.1.4.1.0");
    public static final SnmpOID SNMP_TRAP_ENTERPRISE_OID = new SnmpOID(".1.3.6.1.6.3.1.1.4.3.0");

    public static final SnmpOID COLD_START_TRAP_OID = new SnmpOID(".1.3.6.1.6.3.1.1.5.1");
    public static final SnmpOID WARM_START_TRAP_OID = new SnmpOID(".1.3.6.1.6.3.1.1.5.2");
    public static final SnmpOID LINK_DOWN_TRAP_OID = new SnmpOID(".1.3.6.1.6.3.1.1.5.3");
    public static final SnmpOID LINK_UP_TRAP_OID = new SnmpOID(".1.3.6.1.6.3.1.1.5.4");
    public static final SnmpOID AUTHENTICATION_FAILURE_TRAP_OID = new SnmpOID(".1.3.6.1.6.3.1.1.5.5");
    public static final SnmpOID EGPNEIGHBOR_LOSS_OID = new SnmpOID(".1.3.6.1.6.3.1.1.5.6");

    SnmpV2Notification() {
        super();
    }

    /**
     * @param requestId request ID
     * @param trapOID the notification's OID, the value of snmpTrapOID.0
     * @param vb the objects, after sysUpTime.0 and snmpTrapOID.0; may be null
     */
    public SnmpV2Notification(long requestId, SnmpOID trapOID, SnmpVarBind[] vb) {
        // 0xA7 as a signed byte: 167 - 256 = -89. The request ID is cast to int, so 2147483648L
        // becomes -2147483648.
        super(-89, null, (int) requestId);
        // The order matters: getObjects skips the first two bindings. Copying the OID keeps the
        // shared constant from being changed through the binding.
        addVarBind(new SnmpVarBind(new SnmpOID(SYS_UP_TIME_OID), new SnmpTimeTicks(sysUpTime())));
        addVarBind(new SnmpVarBind(new SnmpOID(SNMP_TRAP_OID), trapOID));
        // A null array adds nothing.
        varBindList.add(vb);
    }

    public SnmpV2Notification(SnmpV2Notification obj) {
        super(obj);
    }

    /** When this class was loaded: the start of sysUpTime. */
    private static final long START_TIME = System.currentTimeMillis();

    /**
     * Hundredths of a second since START_TIME.
     */
    static long sysUpTime() {
        // Dividing milliseconds by 10 gives hundredths. The 32-bit mask wraps the value to 0 after
        // 2^32 ticks, about 497 days.
        return ((System.currentTimeMillis() - START_TIME) / 10) & 0xFFFFFFFFL;
    }

    /**
     * The bindings after sysUpTime.0 and snmpTrapOID.0.
     */
    public SnmpVarBind[] getObjects() {
        // With fewer than two bindings the result is an empty array.
        int n = getVarBindCount() > 2 ? getVarBindCount() - 2 : 0;
        SnmpVarBind[] vbs = new SnmpVarBind[n];
        for (int i = 0; i < n; i++) {
            vbs[i] = getVarBind(i + 2);
        }
        return vbs;
    }

    /**
     * The address of the sender, as received.
     */
    public String getIpAddress() {
        return getSourceAddress();
    }

    public SnmpDataType copy() {
        return new SnmpV2Notification(this);
    }
}
