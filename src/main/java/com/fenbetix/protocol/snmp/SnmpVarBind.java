package com.fenbetix.protocol.snmp;

/**
 * A variable binding: an OID and its value.
 */
public class SnmpVarBind {
    SnmpOID _name;
    SnmpDataType _value;

    /**
     * Name and value stay null; toString then gives "null = null".
     */
    public SnmpVarBind() {
    }

    /**
     * @param oid numeric OID string
     * @param value the value
     */
    public SnmpVarBind(String oid, SnmpDataType value) {
        this(new SnmpOID(oid), value);
    }

    public SnmpVarBind(SnmpOID oid, SnmpDataType value) {
        // Both are stored as given, not copied, so later changes to the OID object show here.
        _name = oid;
        _value = value;
    }

    public SnmpOID getName() {
        return _name;
    }

    public void setName(SnmpOID name) {
        _name = name;
    }

    public SnmpDataType getValue() {
        return _value;
    }

    public void setValue(SnmpDataType value) {
        _value = value;
    }

    public String toString() {
        return _name + " = " + _value;
    }
}
