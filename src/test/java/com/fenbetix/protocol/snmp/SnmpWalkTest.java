/*
 * Tests SnmpSession's walks, subtree reads, table columns and table models against a snmpd started
 * from snmpd.conf. Names, and values of selected types, are compared with bindings parsed from
 * net-snmp snmpwalk and snmpbulkwalk output taken with community public. The listener-based calls
 * hand each response PDU to a Listener. Collector records these PDUs, can stop a walk by clearing
 * hasMore once a binding reaches a given OID, and can drop the bindings at or past that OID. One
 * session and the MIB-2 definitions loaded in start are shared by all tests, and the table tests
 * look up ifTable and ifDescr by name.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.Msg;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.event.TableModelEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Walks, subtrees and tables through SnmpSession against the snmpd that the test starts. Expected
 * bindings come from snmpwalk -On; values are compared only for types that do not change between
 * reads (STRING, INTEGER, OID).
 */
public class SnmpWalkTest {
    static final String SYSTEM = ".1.3.6.1.2.1.1";
    static final String INTERFACES = ".1.3.6.1.2.1.2";
    static final String IF_ENTRY = ".1.3.6.1.2.1.2.2.1";
    /** RFC 1213 ifEntry columns, in order. */
    static final List<String> IF_COLUMNS = Arrays.asList("ifIndex", "ifDescr", "ifType", "ifMtu",
            "ifSpeed", "ifPhysAddress", "ifAdminStatus", "ifOperStatus", "ifLastChange", "ifInOctets",
            "ifInUcastPkts", "ifInNUcastPkts", "ifInDiscards", "ifInErrors", "ifInUnknownProtos",
            "ifOutOctets", "ifOutUcastPkts", "ifOutNUcastPkts", "ifOutDiscards", "ifOutErrors",
            "ifOutQLen", "ifSpecific");

    static Daemon agent;
    static SnmpSession session;

    @BeforeClass
    public static void start() throws Exception {
        agent = Daemon.snmpd("snmpd.conf");
        session = new SnmpSession("127.0.0.1", agent.port, "public", "private", 1);
        // Loaded once for the class; snmpGetTable and snmpGetTableColumn are called below with
        // names as well as numeric OIDs.
        SnmpSession.loadMib2();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The session is closed before the agent it talks to is stopped.
        session.close();
        agent.stop();
    }

    /**
     * {name, type, value} per binding of snmpwalk -On (or snmpbulkwalk); "No more variables" and the
     * further lines of a value that spans lines are dropped.
     */
    static List<String[]> walk(String tool, String oid) throws Exception {
        return walk(tool, "public", oid);
    }

    static List<String[]> walk(String tool, String community, String oid) throws Exception {
        // -On prints fully numeric OIDs, so the names compare directly with SnmpVarBind names as
        // strings.
        String out = Daemon.run(tool, "-v2c", "-c", community, "-On", "127.0.0.1:" + agent.port, oid)[1];
        List<String[]> res = new ArrayList<>();
        for (String line : out.split("\n")) {
            int eq = line.indexOf(" = ");
            if (!line.startsWith(".") || eq < 0) {
                continue; // the next line of a value that spans lines
            }
            String rest = line.substring(eq + 3);
            // The tool reports the end of the view as the value of the last line; it is not a
            // binding.
            if (rest.startsWith("No more variables")) {
                continue;
            }
            int colon = rest.indexOf(": ");
            // A line such as ".1.3.6.1.2.1.1.5.0 = STRING: \"host\"" gives the type STRING and the
            // value host once the quotes are removed; a line with no type prefix is counted as
            // STRING.
            String type = colon < 0 ? "STRING" : rest.substring(0, colon);
            String value = colon < 0 ? rest : rest.substring(colon + 2);
            res.add(new String[] {line.substring(0, eq), type, value.replaceAll("^\"|\"$", "")});
        }
        return res;
    }

    static void assertBindings(List<String[]> expected, List<SnmpVarBind> actual) {
        // Names must match in order and in number; values are then compared only for STRING,
        // INTEGER and OID, so counters and timeticks are skipped.
        assertEquals(names(expected), namesOf(actual));
        for (int i = 0; i < expected.size(); i++) {
            String type = expected.get(i)[1];
            if (type.equals("STRING") || type.equals("INTEGER") || type.equals("OID")) {
                // The OID serves as the failure message and names the binding that differs.
                assertEquals(expected.get(i)[0], expected.get(i)[2], actual.get(i).getValue().toString());
            }
        }
    }

    static List<String> names(List<String[]> bindings) {
        List<String> res = new ArrayList<>();
        for (String[] b : bindings) {
            res.add(b[0]);
        }
        return res;
    }

    static List<String> namesOf(List<SnmpVarBind> bindings) {
        List<String> res = new ArrayList<>();
        for (SnmpVarBind vb : bindings) {
            res.add(vb.getName().toString());
        }
        return res;
    }

    /**
     * Keeps every PDU; once a response reaches <code>end</code> it clears its hasMore, which is how a
     * caller stops a walk. Fails after 500 PDUs so a walk that does not stop stays bounded.
     */
    static class Collector implements Listener {
        /**
         * null means no end: the Collector then neither stops a walk nor filters out any binding.
         */
        final SnmpOID end;
        final List<SnmpPdu> pdus = new ArrayList<>();

        Collector(String end) {
            this.end = end == null ? null : new SnmpOID(end);
        }

        public void handleMsg(Object s, Msg msg) {
            SnmpPdu pdu = (SnmpPdu) msg;
            pdus.add(pdu);
            // Only the last binding is compared, so a bulk PDU that crosses end stops the walk as
            // a whole, and bindings() later drops only the part at or past end.
            if (end != null && pdu.getVarBindCount() > 0
                    && pdu.getLastVarBind().getName().compareTo(end) >= 0) {
                pdu.setHasMore(false);
            }
            if (pdus.size() > 500) {
                throw new IllegalStateException("walk did not stop");
            }
        }

        /** The bindings of all PDUs before <code>end</code>. */
        List<SnmpVarBind> bindings() {
            List<SnmpVarBind> res = new ArrayList<>();
            for (SnmpPdu pdu : pdus) {
                for (int i = 0; i < pdu.getVarBindCount(); i++) {
                    // With end .1.3.6.1.2.1.3, a binding .1.3.6.1.2.1.2.2.1.22.1 is kept and
                    // .1.3.6.1.2.1.4.1.0 is dropped.
                    if (end == null || pdu.getVarBind(i).getName().compareTo(end) < 0) {
                        res.add(pdu.getVarBind(i));
                    }
                }
            }
            return res;
        }
    }

    /** system and interfaces, where the walk tests stop (interfaces is the next arc, .3 follows). */
    static List<String[]> systemAndInterfaces() throws Exception {
        List<String[]> expected = walk("snmpwalk", SYSTEM);
        expected.addAll(walk("snmpwalk", INTERFACES));
        return expected;
    }

    /** The last three OIDs of the agent's MIB view. */
    static List<String> lastNames() throws Exception {
        // Bulk-walks the whole view from .1; subList needs at least three names.
        List<String> all = names(walk("snmpbulkwalk", ".1"));
        return all.subList(all.size() - 3, all.size());
    }

    @Test
    public void walkHandsEveryResponseAndStopsWhenNoMore() throws Exception {
        Collector c = new Collector(".1.3.6.1.2.1.3");
        session.snmpWalk(SYSTEM, c);
        List<String[]> expected = systemAndInterfaces();
        assertBindings(expected, c.bindings());
        // Each GETNEXT PDU has one binding, plus one more PDU whose binding reaches .1.3.6.1.2.1.3
        // and is dropped: 30 expected bindings mean 31 PDUs.
        assertEquals(expected.size() + 1, c.pdus.size());

        // at the end of the MIB view the agent's endOfMibView ends the walk by itself
        List<String> last = lastNames();
        c = new Collector(null);
        // Starting at the third-last name, two GETNEXTs return the last two names; the third
        // response must have hasMore cleared by the session itself, because this Collector has no
        // end.
        session.snmpWalk(new SnmpOID(last.get(0)), c);
        assertEquals(3, c.pdus.size());
        assertEquals(last.subList(1, 3), namesOf(c.bindings().subList(0, 2)));
        assertFalse(c.pdus.get(2).hasMore());
    }

    @Test
    public void bulkWalkHandsEveryResponseAndStopsWhenNoMore() throws Exception {
        Collector c = new Collector(".1.3.6.1.2.1.3");
        session.snmpBulkWalk(SYSTEM, c);
        assertBindings(systemAndInterfaces(), c.bindings());
        // A bulk walk puts several bindings into a PDU, so only a lower bound on the count is
        // fixed; every PDU but the last must still report hasMore.
        assertTrue(c.pdus.size() > 1);
        for (int i = 0; i < c.pdus.size() - 1; i++) {
            assertTrue(c.pdus.get(i).hasMore());
        }

        List<String> last = lastNames();
        c = new Collector(null);
        session.snmpBulkWalk(new SnmpOID(last.get(0)), c);
        // One bulk response covers the last two names and the end of the view together.
        assertEquals(1, c.pdus.size());
        assertEquals(last.subList(1, 3), namesOf(c.bindings().subList(0, 2)));
        assertFalse(c.pdus.get(0).hasMore());
    }

    @Test
    public void subtreeGivesExactlyTheSubtree() throws Exception {
        List<String[]> expected = walk("snmpwalk", SYSTEM);
        Collector c = new Collector(null);
        session.snmpGetSubtree(new SnmpOID(SYSTEM), c);
        assertBindings(expected, c.bindings());
        // Unlike the walks, a subtree read always finishes with an extra PDU that has no bindings
        // and reports no more, even though this Collector has no end.
        SnmpPdu last = c.pdus.get(c.pdus.size() - 1);
        assertEquals(0, last.getVarBindCount());
        assertFalse(last.hasMore());

        // The array form must return the same bindings without a listener.
        assertBindings(expected, Arrays.asList(session.snmpGetSubtree(SYSTEM)));

        // a leaf has no subtree: an empty end PDU and an empty array
        c = new Collector(null);
        session.snmpGetSubtree(new SnmpOID(SYSTEM + ".1.0"), c);
        assertEquals(1, c.pdus.size());
        assertEquals(0, c.pdus.get(0).getVarBindCount());
        // The array form gives an empty array, not null, for a leaf.
        assertEquals(0, session.snmpGetSubtree(SYSTEM + ".1.0").length);
    }

    @Test
    public void bulkSubtreeGivesTheSubtreeInBatches() throws Exception {
        List<String[]> expected = walk("snmpwalk", SYSTEM);
        Collector c = new Collector(null);
        session.snmpBulkGetSubtree(new SnmpOID(SYSTEM), c, 7);
        assertBindings(expected, c.bindings());
        int n = c.pdus.size();
        // Batches of 7 plus the empty end PDU: with 23 bindings n is (23 + 7) / 7 + 1 = 5, that is
        // three full PDUs, one with 2 bindings and the empty one.
        assertEquals((expected.size() + 7) / 7 + 1, n);
        for (int i = 0; i < n - 2; i++) {
            assertEquals(7, c.pdus.get(i).getVarBindCount());
        }
        assertEquals(expected.size() % 7, c.pdus.get(n - 2).getVarBindCount());
        assertEquals(0, c.pdus.get(n - 1).getVarBindCount());
        assertFalse(c.pdus.get(n - 1).hasMore());

        c = new Collector(null);
        // The overload without a batch size must also end with the empty PDU.
        session.snmpBulkGetSubtree(SYSTEM, c);
        assertBindings(expected, c.bindings());
        assertEquals(0, c.pdus.get(c.pdus.size() - 1).getVarBindCount());
    }

    /**
     * 20 seconds bounds a subtree read that never sees the end of the view.
     */
    @Test(timeout = 20000)
    public void subtreesEndAtTheEndOfTheView() throws Exception {
        // the community lastview sees only the snmp group: its view ends inside .11, before .12
        SnmpSession lastView = new SnmpSession("127.0.0.1", agent.port, "lastview", "lastview", 1);
        try {
            // For .12 the start lies past the view, so the tools' output sets what is expected,
            // which may be nothing at all.
            for (String oid : new String[] {".1.3.6.1.2.1.11", ".1.3.6.1.2.1.12"}) {
                List<String> expected = names(walk("snmpwalk", "lastview", oid));
                // The two net-snmp tools must agree first, so any mismatch further down comes from
                // the session's reads.
                assertEquals(expected, names(walk("snmpbulkwalk", "lastview", oid)));
                Collector next = new Collector(null);
                Collector bulk = new Collector(null);
                lastView.snmpGetSubtree(new SnmpOID(oid), next);
                lastView.snmpBulkGetSubtree(new SnmpOID(oid), bulk);
                for (Collector c : new Collector[] {next, bulk}) {
                    assertEquals(expected, namesOf(c.bindings()));
                    SnmpPdu end = c.pdus.get(c.pdus.size() - 1);
                    assertEquals(0, end.getVarBindCount());
                    assertFalse(end.hasMore());
                }
            }
        } finally {
            lastView.close();
        }
    }

    @Test
    public void getRequestStopsAtEndOid() throws Exception {
        // The first five system bindings; the fifth must be the end OID passed below.
        List<String[]> expected = walk("snmpwalk", SYSTEM).subList(0, 5);
        assertEquals(SYSTEM + ".5.0", expected.get(4)[0]);
        Collector c = new Collector(null);
        // Reads from .1.0 through .5.0; the end OID's own binding is expected among the five.
        session.snmpGetRequest(new SnmpOID(SYSTEM + ".1.0"), new SnmpOID(SYSTEM + ".5.0"), c);
        assertBindings(expected, c.bindings());
    }

    @Test
    public void tableColumnGivesOneBindingPerInterface() throws Exception {
        // Column 2 of ifEntry is read through the column name; there must be one binding per
        // interface in walk order.
        assertBindings(walk("snmpwalk", IF_ENTRY + ".2"),
                Arrays.asList(session.snmpGetTableColumn("ifDescr")));
    }

    /** Column names are ifEntry's; each interface row holds a value wherever snmpd reports one. */
    static void assertIfTable(SnmpTableModel model) throws Exception {
        assertNotNull(model);
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < model.getColumnCount(); i++) {
            columns.add(model.getColumnName(i));
        }
        assertEquals(IF_COLUMNS, columns);
        List<String[]> entries = walk("snmpwalk", IF_ENTRY);
        List<String[]> indexes = walk("snmpwalk", IF_ENTRY + ".1");
        assertEquals(indexes.size(), model.getRowCount());
        for (int r = 0; r < indexes.size(); r++) {
            String index = indexes.get(r)[2];
            for (String[] e : entries) {
                // Index 9 of the arcs is the column number: .1.3.6.1.2.1.2.2.1.2.1 has arcs
                // 1,3,6,1,2,1,2,2,1,2,1, so index 9 is 2.
                int column = new SnmpOID(e[0]).getValue()[9];
                // Rebuilding the full OID from the column and this row's ifIndex selects only this
                // row's cells.
                if (e[0].equals(IF_ENTRY + "." + column + "." + index)) {
                    // Columns are numbered from 1 in the OID but from 0 in the model.
                    Object cell = model.getValueAt(r, column - 1);
                    assertNotNull(e[0], cell);
                    // Only the first three columns are compared by value; the rest, such as
                    // counters, are checked only for a value being present.
                    if (column <= 3) {
                        assertEquals(e[0], e[2], cell.toString());
                    }
                }
            }
        }
    }

    @Test
    public void getTableFillsModel() throws Exception {
        assertIfTable(session.snmpGetTable("ifTable"));
        assertIfTable(session.snmpGetTable(".1.3.6.1.2.1.2.2"));
        // The model built with the extra int argument must match the others.
        assertIfTable(session.snmpGetTable("ifTable", 5));
        // An unknown table name gives null rather than an exception.
        assertNull(session.snmpGetTable("noSuchTable"));
    }

    @Test
    public void refreshRefillsTableAndStops() throws Exception {
        SnmpTableModel model = session.snmpGetTable("ifTable");
        int rows = model.getRowCount();
        CountDownLatch changed = new CountDownLatch(1);
        int[] seen = new int[2];
        model.addTableModelListener(e -> {
            // Only an event for the whole table (rows 0 to Integer.MAX_VALUE, all columns) counts
            // as a refill; the sizes are read inside the listener, at the time of the event.
            if (e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE
                    && e.getColumn() == TableModelEvent.ALL_COLUMNS) {
                seen[0] = model.getRowCount();
                seen[1] = model.getColumnCount();
                changed.countDown();
            }
        });
        model.startRefresh(1);
        // Kept so the thread can still be joined after stopRefresh.
        TableRefresher refresher = model.refresher;
        assertTrue(changed.await(10, TimeUnit.SECONDS));
        model.stopRefresh();
        refresher.join(5000);
        // The bounded join followed by isAlive shows that stopRefresh ends the refresh thread.
        assertFalse(refresher.isAlive());
        assertEquals(rows, seen[0]);
        assertEquals(IF_COLUMNS.size(), seen[1]);
    }
}
