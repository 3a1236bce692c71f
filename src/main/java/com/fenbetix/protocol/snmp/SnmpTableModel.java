package com.fenbetix.protocol.snmp;

import javax.swing.table.AbstractTableModel;
import java.util.Vector;

/**
 * Table data filled by SnmpSession.snmpGetTable: one column per column node of the
 * table entry and one row of variable bindings per table index.
 */
public class SnmpTableModel extends AbstractTableModel {

    /**
     * The name of the table node.
     */
    public String _tableName;

    /**
     * The OID of the table node.
     */
    public SnmpOID _tableOID;

    /**
     * Number of OIDs polled in one packet, -1 for all at once.
     */
    int batchSize = -1;

    /**
     * The session that filled this table, used to refresh it.
     */
    SnmpSession session;

    /**
     * Parallel lists: entry i of names, OIDs and syntaxes describes column i.
     */
    Vector columnNames = new Vector();
    Vector columnOids = new Vector();
    Vector columnSyntaxes = new Vector();
    /**
     * Each row is one SnmpVarBind array, one slot per column.
     */
    Vector rows = new Vector();

    TableRefresher refresher;

    /**
     * Creates an empty table model for the named table.
     */
    public SnmpTableModel(String tableName) {
        _tableName = tableName;
    }

    public void addColumnName(String name) {
        columnNames.addElement(name);
    }

    public void addColumnOid(String oid) {
        columnOids.addElement(oid);
    }

    public void addColumnSyntax(String syntax) {
        columnSyntaxes.addElement(syntax);
    }

    /**
     * Adds a row; the cell of a column without a value for this index is null.
     */
    public void addRow(SnmpVarBind[] row) {
        rows.addElement(row);
    }

    /**
     * Removes all rows and columns; snmpGetTable adds them again.
     */
    public void removeAll() {
        rows.removeAllElements();
        columnNames.removeAllElements();
        columnOids.removeAllElements();
        columnSyntaxes.removeAllElements();
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int column) {
        return (String) columnNames.elementAt(column);
    }

    /**
     * Returns the value of the cell, null where the row has no value for the column.
     */
    public Object getValueAt(int row, int column) {
        // A row array shorter than the column count throws ArrayIndexOutOfBoundsException.
        SnmpVarBind vb = ((SnmpVarBind[]) rows.elementAt(row))[column];
        if (vb == null) {
            return null;
        }
        return vb.getValue();
    }

    /**
     * Starts refreshing the table from its session every <code>interval</code> seconds.
     * A refresh that is already running is stopped first.
     */
    public void startRefresh(long interval) {
        // Stopped first so no two refreshers run on this table at once.
        stopRefresh();
        // Takes session and batchSize as they are now; changes after this need another
        // startRefresh.
        refresher = new TableRefresher(this, session, _tableName, interval, batchSize);
        refresher.start();
    }

    /**
     * Stops refreshing the table.
     */
    public void stopRefresh() {
        if (refresher != null) {
            refresher.interrupt();
            // Cleared so a later stopRefresh does nothing.
            refresher = null;
        }
    }
}
