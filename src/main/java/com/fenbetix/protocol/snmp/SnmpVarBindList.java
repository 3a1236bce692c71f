package com.fenbetix.protocol.snmp;

import java.util.Vector;

/**
 * An ordered list of variable bindings.
 */
public class SnmpVarBindList {
    /**
     * A raw Vector, synchronized on each call. Only add puts elements in, and get casts them back.
     */
    private Vector list = new Vector();

    public SnmpVarBindList() {
    }

    public void add(SnmpVarBind vb) {
        list.addElement(vb);
    }

    /**
     * Adds the bindings in order; null adds nothing.
     */
    public void add(SnmpVarBind[] vbs) {
        if (vbs == null) {
            return;
        }
        for (int i = 0; i < vbs.length; i++) {
            // Null elements in the array are added as they are.
            list.addElement(vbs[i]);
        }
    }

    public SnmpVarBind get(int index) {
        return (SnmpVarBind) list.elementAt(index);
    }

    public int size() {
        return list.size();
    }

    /**
     * Removes the bindings from the index to the end.
     */
    public void removeFrom(int index) {
        // Vector.setSize cuts the list at index. An index past the end instead grows the list with
        // null entries.
        list.setSize(index);
    }

    public SnmpVarBind[] toArray() {
        SnmpVarBind[] vbs = new SnmpVarBind[list.size()];
        // A new array; the bindings in it are shared, not copied.
        list.copyInto(vbs);
        return vbs;
    }
}
