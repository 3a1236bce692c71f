package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.Msg;

import java.util.Random;

/**
 * An SNMP PDU: the command, request ID, error status and index, and the variable bindings.
 * For GETBULK the error status and index slots carry non-repeaters and max-repetitions.
 */
public class SnmpPdu implements SnmpDataType, Msg {
    private static RandomLocal random = new RandomLocal();

    int command;
    int requestId;
    int errorStatus;
    int errorIndex;
    int version;
    String community;
    byte[] contextEngineId;
    String contextName;
    boolean hasExceptionValue;
    boolean securityError;
    SnmpVarBindList varBindList = new SnmpVarBindList();

    /**
     * True until set false; hasMore also checks the error status and exception values.
     */
    private boolean hasMore = true;
    private String sourceAddress;
    private int sourcePort;
    private String destinationAddress;
    private int destinationPort;

    /**
     * A GET PDU with no bindings and a new request ID.
     */
    public SnmpPdu() {
        // -96 is GET (0xA0 as a signed byte).
        this(-96, null);
    }

    public SnmpPdu(int command, SnmpVarBind[] vbs) {
        this(command, vbs, nextRequestId());
    }

    public SnmpPdu(int command, SnmpVarBind[] vbs, int requestId) {
        this.command = command;
        this.requestId = requestId;
        varBindList.add(vbs);
    }

    /**
     * Copies the fields and the bindings, with copied values.
     */
    public SnmpPdu(SnmpPdu obj) {
        command = obj.command;
        requestId = obj.requestId;
        errorStatus = obj.errorStatus;
        errorIndex = obj.errorIndex;
        version = obj.version;
        community = obj.community;
        // The context engine ID array is shared with obj, not copied; the bindings below are.
        contextEngineId = obj.contextEngineId;
        contextName = obj.contextName;
        hasExceptionValue = obj.hasExceptionValue;
        securityError = obj.securityError;
        hasMore = obj.hasMore;
        sourceAddress = obj.sourceAddress;
        sourcePort = obj.sourcePort;
        destinationAddress = obj.destinationAddress;
        destinationPort = obj.destinationPort;
        for (int i = 0; i < obj.getVarBindCount(); i++) {
            SnmpVarBind vb = obj.getVarBind(i);
            // Each binding gets its own OID and value copy, so changing the copy leaves obj
            // untouched; a null value stays null.
            varBindList.add(new SnmpVarBind(new SnmpOID(vb._name), vb._value == null ? null : vb._value.copy()));
        }
    }

    /**
     * A positive random request ID.
     */
    static int nextRequestId() {
        // Clearing the sign bit gives 0 to 2147483647; 0 can come up.
        return ((Random) random.get()).nextInt() & 0x7FFFFFFF;
    }

    /**
     * The command, e.g. -96 (0xA0) for GET.
     */
    public int getType() {
        return command;
    }

    public String getTypeString() {
        // Each case is a PDU tag from 0xA0 to 0xA8 read as a signed byte.
        switch (command) {
            case -96: return "GetRequest";
            case -95: return "GetNextRequest";
            case -94: return "GetResponse";
            case -93: return "SetRequest";
            case -92: return "Trap";
            case -91: return "GetBulkRequest";
            case -90: return "InformRequest";
            case -89: return "V2Trap";
            case -88: return "Report";
            default: return "PDU";
        }
    }

    public SnmpDataType copy() {
        return new SnmpPdu(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodePdu(this);
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getRequestID() {
        return requestId;
    }

    public void setRequestID(int requestId) {
        this.requestId = requestId;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public int getErrorIndex() {
        return errorIndex;
    }

    /**
     * GETBULK non-repeaters, kept in the error status slot.
     */
    public void setNonRepeaters(int n) {
        errorStatus = n;
    }

    /**
     * GETBULK max-repetitions, kept in the error index slot.
     */
    public void setMaxRepetitions(int n) {
        errorIndex = n;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public byte[] getContextEngineID() {
        return contextEngineId;
    }

    public void setContextEngineID(byte[] id) {
        contextEngineId = id;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String address) {
        sourceAddress = address;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(int port) {
        sourcePort = port;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String address) {
        destinationAddress = address;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(int port) {
        destinationPort = port;
    }

    /**
     * False once set so, or when the error status or an exception value (noSuchObject,
     * noSuchInstance, endOfMibView) says there is nothing more to read.
     */
    public boolean hasMore() {
        return hasMore && errorStatus == 0 && !hasExceptionValue;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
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

    /**
     * The first binding, null when there is none.
     */
    public SnmpVarBind getFirstVarBind() {
        return varBindList.size() == 0 ? null : varBindList.get(0);
    }

    /**
     * The last binding, null when there is none.
     */
    public SnmpVarBind getLastVarBind() {
        return varBindList.size() == 0 ? null : varBindList.get(varBindList.size() - 1);
    }

    public void addVarBind(SnmpVarBind vb) {
        varBindList.add(vb);
    }

    public void removeAllVarBinds() {
        // From index 0, so every binding goes.
        varBindList.removeFrom(0);
    }

    /**
     * Removes the bindings from the index to the end.
     */
    public void removeAllVarBinds(int from) {
        varBindList.removeFrom(from);
    }

    /**
     * Replaces the bindings with one for the OID, with a NULL value.
     */
    public void setOID(SnmpOID oid) {
        setOIDs(new SnmpOID[]{oid});
    }

    /**
     * Replaces the bindings with one per OID, each with a NULL value.
     */
    public void setOIDs(SnmpOID[] oids) {
        // Cleared first, so no earlier binding remains.
        removeAllVarBinds();
        for (int i = 0; i < oids.length; i++) {
            // NULL is the value a request binding carries before the agent fills it in.
            varBindList.add(new SnmpVarBind(oids[i], new SnmpNull()));
        }
    }

    /**
     * Checks that every binding has a name and a value, as a SET needs.
     */
    public void validate() {
        for (int i = 0; i < varBindList.size(); i++) {
            SnmpVarBind vb = varBindList.get(i);
            // Stops at the first bad binding; the index in the message is zero-based.
            if (vb == null || vb._name == null || vb._value == null) {
                throw new IllegalArgumentException("Variable binding " + i + " has no name or value");
            }
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getTypeString()).append(": requestId=").append(requestId)
                .append(", errorStatus=").append(errorStatus)
                .append(", errorIndex=").append(errorIndex);
        for (int i = 0; i < varBindList.size(); i++) {
            sb.append("\n  ").append(varBindList.get(i));
        }
        return sb.toString();
    }
}
