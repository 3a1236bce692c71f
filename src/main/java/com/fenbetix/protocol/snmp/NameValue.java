package com.fenbetix.protocol.snmp;

/**
 * A translated OID name and its translated value (see MibUtil.translate).
 */
public class NameValue {
    private String name;
    private String value;

    /**
     * Both strings are kept as given; either may be null.
     */
    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
