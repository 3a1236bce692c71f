/*
 * Runs a loop that refreshes a table model. The loop waits the interval, clears the model, fetches
 * the table at the OID through the session with the batch size, and then fires a data-changed
 * event. An interrupt ends the thread, and other exceptions are logged and the loop continues.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.Logger;

import java.util.Date;

class TableRefresher extends Thread {
    SnmpSession session;
    long millis;
    String oid;
    SnmpTableModel tableModel;
    int batchSize = -1;

    public TableRefresher(SnmpTableModel tm, SnmpSession s, String oid,
                          long interval, int batchSize)
    {
        tableModel = tm;

        // The interval is given in seconds. An interval of 0 makes wait block until the thread
        // object is notified.
        millis = interval * 1000;

        session = s;

        this.oid = oid;
        this.batchSize = batchSize;
    }

    public void run()
    {
        while (true)
        {
            try
            {
                synchronized (this)
                {
                    // A notify on this object ends the wait early and starts a refresh at once.
                    wait(millis);
                }

                // Rows are cleared before the fetch, so listeners may see an empty table until the
                // new rows arrive.
                tableModel.removeAll();

                Logger.info("Refresh table (" + oid + ") @ " + new Date());
                session.snmpGetTable(oid, tableModel, this.batchSize);
                tableModel.fireTableDataChanged();
            }
            catch (InterruptedException ex)
            {
                // Interruption is the only way the loop ends.
                return;
            }
            catch (Exception ex)
            {
                // A failed refresh is only logged, and the next cycle tries again.
                Logger.error(ex);
            }
        }
    }

}
