package com.fenbetix.protocol.snmp;

/**
 * An InformRequest PDU (-90, 0xA6): a notification that is answered with a response.
 */
public class SnmpInform extends SnmpV2Notification {

    public SnmpInform() {
        super();
        // Set after super() so it replaces any command the parent constructor chose.
        setCommand(-90);
    }

    public SnmpInform(long requestId, SnmpOID trapOID, SnmpVarBind[] vb) {
        super(requestId, trapOID, vb);
        setCommand(-90);
    }

    public SnmpInform(SnmpInform obj) {
        super(obj);
    }

    public String getTypeString() {
        return "InformRequest";
    }

    public SnmpDataType copy() {
        return new SnmpInform(this);
    }
}
