/*
 * Drives SnmpSession requests against a real snmpd started once for the class. Most answers are
 * compared with what the net-snmp command-line tools report for the same query, so expected values
 * come from the running agent rather than fixed text. Sessions are opened with version 0 for
 * SNMPv1 and 1 for v2c. The tests cover get, get-next, set, get-bulk, error statuses, timeouts and
 * retries, TCP transport, asynchronous replies to listeners, and session state after close. Each
 * test closes its own sessions in finally, while the one agent is shared and stopped after the
 * class.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenbetix.core.jmx.State;
import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.Msg;
import com.fenbetix.protocol.Session;
import com.fenbetix.protocol.TimeoutException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Manager requests against the snmpd that the test starts.
 */
public class SnmpSessionTest {
    /**
     * Shared by every test: started before the first and stopped after the last.
     */
    static Daemon agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = Daemon.snmpd("snmpd.conf");
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.stop();
    }

    /**
     * Prepends the tool name to the arguments and returns only the tool's output; its exit code is
     * ignored.
     */
    static String cli(String tool, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = tool;
        System.arraycopy(args, 0, cmd, 1, args.length);
        return Daemon.run(cmd)[1];
    }

    @Test
    public void getReturnsSysDescr() throws Exception {
        // Version 1 makes this a v2c session, with public as the read community and private as the
        // write community.
        SnmpSession session = new SnmpSession("127.0.0.1", agent.port, "public", "private", 1);
        try {
            SnmpPdu response = session.snmpGetRequest(".1.3.6.1.2.1.1.1.0");
            // -Oqv prints the value alone; the quotes around string values are stripped to match
            // the session's string form.
            String expected = cli("snmpget", "-v2c", "-c", "public", "-Oqv", "127.0.0.1:" + agent.port,
                    ".1.3.6.1.2.1.1.1.0").replaceAll("^\"|\"$", "");
            assertEquals(expected, response.getFirstVarBind().getValue().toString());
        } finally {
            session.close();
        }
    }

    /**
     * DESCR, CONTACT and NAME are the MIB-II system scalars sysDescr, sysContact and sysName.
     * MISSING is an instance under system that the agent reports as no such object.
     */
    static final String DESCR = ".1.3.6.1.2.1.1.1.0", CONTACT = ".1.3.6.1.2.1.1.4.0",
            NAME = ".1.3.6.1.2.1.1.5.0", MISSING = ".1.3.6.1.2.1.1.99.0";

    static SnmpSession open(int version) throws Exception {
        return new SnmpSession("127.0.0.1", agent.port, "public", "private", version);
    }

    /** Lines "OID value" of a v2c query by a net-snmp tool, numeric OIDs. */
    static String[] agent(String tool, String... args) throws Exception {
        // Five fixed arguments go before the caller's: v2c, community public, -Oqn for quick
        // output with numeric OIDs, and the agent address. The output is split into one "OID
        // value" line per varbind.
        String[] all = new String[args.length + 5];
        all[0] = "-v2c";
        all[1] = "-c";
        all[2] = "public";
        all[3] = "-Oqn";
        all[4] = "127.0.0.1:" + agent.port;
        System.arraycopy(args, 0, all, 5, args.length);
        return cli(tool, all).split("\n");
    }

    static String value(String line) {
        // Takes everything after the first space and strips surrounding quotes; for example, a
        // line such as .1.3.6.1.2.1.1.5.0 "host" gives host.
        return line.substring(line.indexOf(' ') + 1).replaceAll("^\"|\"$", "");
    }

    static String name(String line) {
        // Takes the text before the first space, which is the line's numeric OID.
        return line.substring(0, line.indexOf(' '));
    }

    @Test
    public void getForms() throws Exception {
        SnmpSession session = open(1);
        try {
            String[] expected = agent("snmpget", DESCR, NAME);
            assertEquals(value(expected[0]),
                    session.snmpGetRequest(new SnmpOID(DESCR)).getFirstVarBind().getValue().toString());
            // An OID given without its leading dot is accepted.
            assertEquals(value(expected[1]), session.snmpGetRequest("1.3.6.1.2.1.1.5.0")
                    .getFirstVarBind().getValue().toString());
            // The array form puts both OIDs in one PDU, and the reply keeps them in request order,
            // which is the order of the tool's lines.
            SnmpPdu both = session.snmpGetRequest(new String[] {DESCR, NAME});
            assertEquals(2, both.getVarBindCount());
            for (int i = 0; i < 2; i++) {
                assertEquals(name(expected[i]), both.getVarBind(i).getName().toString());
                assertEquals(value(expected[i]), both.getVarBind(i).getValue().toString());
            }
            // MIB-II has to be loaded before names such as sysName can be turned into OIDs.
            SnmpSession.loadMib2();
            // a scalar's name alone stands for its instance .0
            for (String mibName : new String[] {"sysName.0", "sysName"}) {
                SnmpVarBind byName = session.snmpGetRequest(mibName).getFirstVarBind();
                assertEquals(name(expected[1]), byName.getName().toString());
                assertEquals(value(expected[1]), byName.getValue().toString());
            }
        } finally {
            session.close();
        }
    }

    @Test
    public void getNextAndEndOfMib() throws Exception {
        SnmpSession session = open(1);
        // The same get-next is sent over v2c and v1 to compare how each version reports end of
        // MIB.
        SnmpSession v1 = open(0);
        try {
            String next = name(agent("snmpgetnext", CONTACT)[0]);
            assertEquals(next, session.snmpGetNextRequest(new SnmpOID(CONTACT)).getFirstVarBind()
                    .getName().toString());
            // Two OIDs go in one get-next request; .1.3.6.1.2.1.1.3 has no instance suffix, so its
            // next object is sysUpTime.0.
            String[] expected = agent("snmpgetnext", NAME, ".1.3.6.1.2.1.1.3");
            SnmpPdu two = session.snmpGetNextRequest(new String[] {NAME, ".1.3.6.1.2.1.1.3"});
            assertEquals(name(expected[0]), two.getVarBind(0).getName().toString());
            assertEquals(name(expected[1]), two.getVarBind(1).getName().toString());
            // hasMore stays true while the reply has not reached the end of the MIB.
            assertTrue(two.hasMore());

            // .1.4 sorts after everything under .1.3, so the agent has no next object to give.
            assertTrue(agent("snmpgetnext", ".1.4")[0].contains("No more variables"));
            SnmpPdu end = session.snmpGetNextRequest(new SnmpOID(".1.4"));
            // In v2c, end of MIB comes back as a varbind of type 0x82, endOfMibView, and not as an
            // error status.
            assertEquals(0x82, end.getFirstVarBind().getValue().getType());
            assertFalse(end.hasMore());
            // SNMPv1 has no endOfMibView, so the agent answers with an error status instead;
            // hasMore is false either way.
            SnmpPdu endV1 = v1.snmpGetNextRequest(".1.4");
            assertEquals(2, endV1.getErrorStatus()); // noSuchName
            assertFalse(endV1.hasMore());
        } finally {
            session.close();
            v1.close();
        }
    }

    @Test
    public void setWritesAndReportsReadOnly() throws Exception {
        SnmpSession session = open(1);
        try {
            SnmpPdu pdu = new SnmpPdu();
            pdu.addVarBind(new SnmpVarBind(CONTACT, new SnmpOctetString("T3 contact")));
            assertEquals(0, session.snmpSetRequest(pdu).getErrorStatus());
            // The value is read back with both the tool and the session to confirm that the agent
            // stored it.
            assertEquals("T3 contact", value(agent("snmpget", CONTACT)[0]));
            assertEquals("T3 contact", session.snmpGetRequest(CONTACT).getFirstVarBind().getValue().toString());

            // The tool's output establishes that the agent refuses writes to sysDescr, so the
            // session's result below can be checked against it.
            String refused = cli("snmpset", "-v2c", "-c", "private", "-On", "127.0.0.1:" + agent.port,
                    CONTACT, "s", "x", DESCR, "s", "x");
            assertTrue(refused, refused.contains("notWritable") && refused.contains("Failed object: " + DESCR));
            SnmpPdu bad = new SnmpPdu();
            bad.addVarBind(new SnmpVarBind(CONTACT, new SnmpOctetString("x")));
            bad.addVarBind(new SnmpVarBind(DESCR, new SnmpOctetString("x")));
            SnmpPdu response = session.snmpSetRequest(bad);
            // The error index counts varbinds from 1, so 2 points at DESCR, the read-only object.
            assertEquals(17, response.getErrorStatus()); // notWritable
            assertEquals(2, response.getErrorIndex());
        } finally {
            session.close();
        }
    }

    @Test
    public void getBulkRepeats() throws Exception {
        SnmpSession session = open(1);
        try {
            // -Cn1 -Cr3 means one non-repeater and three repetitions: the first OID gets a single
            // next object and the second up to three. The session is given the same 1 and 3, and
            // the names are compared in order.
            String[] expected = cli("snmpbulkget", "-v2c", "-c", "public", "-Oqn", "-Cn1", "-Cr3",
                    "127.0.0.1:" + agent.port, ".1.3.6.1.2.1.1.1", ".1.3.6.1.2.1.1.2").split("\n");
            SnmpPdu response = session.snmpGetBulkRequest(
                    new SnmpOID[] {new SnmpOID(".1.3.6.1.2.1.1.1"), new SnmpOID(".1.3.6.1.2.1.1.2")}, 1, 3);
            assertEquals(expected.length, response.getVarBindCount());
            for (int i = 0; i < expected.length; i++) {
                assertEquals(name(expected[i]), response.getVarBind(i).getName().toString());
            }
        } finally {
            session.close();
        }
    }

    @Test
    public void agentErrorsAndTimeouts() throws Exception {
        SnmpSession v1 = open(0);
        SnmpSession v2 = open(1);
        // An unknown community gets no answer from the agent, so only a timeout can show the
        // refusal.
        SnmpSession wrong = new SnmpSession("127.0.0.1", agent.port, "wrong", "wrong", 1);
        // A bound UDP socket that never answers, used to count how many times the session sends.
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        SnmpSession nobody = new SnmpSession("127.0.0.1", silent.getLocalPort(), "public", "private", 1);
        try {
            // In v1, one unknown object fails the whole request: error status noSuchName, and
            // index 2 points at MISSING.
            SnmpPdu missing = v1.snmpGetRequest(new String[] {NAME, MISSING});
            assertEquals(2, missing.getErrorStatus()); // noSuchName
            assertEquals(2, missing.getErrorIndex());
            assertTrue(agent("snmpget", MISSING)[0].contains("No Such Object"));
            // v2c reports the problem per varbind instead, as type 0x80, noSuchObject.
            assertEquals(0x80, v2.snmpGetRequest(MISSING).getFirstVarBind().getValue().getType());

            // With no retries and 300 ms, a single unanswered try ends in TimeoutException.
            wrong.setRetries(0);
            wrong.setTimeout(300);
            try {
                wrong.snmpGetRequest(NAME);
                fail("wrong community answered");
            } catch (TimeoutException expected) {
            }

            // Two retries at 200 ms make three sends in all, so at least 600 ms must pass before
            // TimeoutException.
            nobody.setRetries(2);
            nobody.setTimeout(200);
            long start = System.currentTimeMillis();
            try {
                nobody.snmpGetRequest(NAME);
                fail("silent port answered");
            } catch (TimeoutException expected) {
            }
            assertTrue(System.currentTimeMillis() - start >= 3 * 200);
            // Drains the datagrams that reached the silent socket; once none has arrived for 200
            // ms the loop ends. A count of exactly three shows one send plus two retries.
            silent.setSoTimeout(200);
            int tries = 0;
            try {
                while (true) {
                    silent.receive(new DatagramPacket(new byte[1500], 1500));
                    tries++;
                }
            } catch (SocketTimeoutException done) {
            }
            assertEquals(3, tries);
        } finally {
            v1.close();
            v2.close();
            wrong.close();
            nobody.close();
            silent.close();
        }
    }

    @Test
    public void asyncResponsesReachListener() throws Exception {
        SnmpSession session = open(1);
        final LinkedBlockingQueue<SnmpPdu> got = new LinkedBlockingQueue<SnmpPdu>();
        // Deliveries on the calling thread are ignored, so only replies handed over by another
        // thread, the asynchronous path, are counted.
        final Thread caller = Thread.currentThread();
        session.addListener(new Listener() {
            public void handleMsg(Object from, Msg msg) {
                if (Thread.currentThread() != caller && msg instanceof SnmpPdu) {
                    got.add((SnmpPdu) msg);
                }
            }
        });
        try {
            String[] get = agent("snmpget", DESCR, NAME);
            String[] next = agent("snmpgetnext", CONTACT, NAME);
            // -Cn0 -Cr2 asks for two repetitions from sysContact in a single reply; the two names
            // are joined with a space to match how the loop below renders a multi-varbind PDU.
            String[] bulk = agent("snmpbulkget", "-Cn0", "-Cr2", ".1.3.6.1.2.1.1.4");
            // Five strings cover six requests because the two bulk requests, one with OID objects
            // and one with strings, expect the same reply.
            Set<String> expected = new HashSet<String>(Arrays.asList(name(get[0]), name(get[1]),
                    name(next[0]), name(next[1]), name(bulk[0]) + " " + name(bulk[1])));
            // two in flight at once: each reply goes to its own request by request ID
            session.asyncSnmpGetRequest(new SnmpOID(DESCR));
            session.asyncSnmpGetNextRequest(CONTACT);
            session.asyncSnmpGetRequest(NAME);
            session.asyncSnmpGetNextRequest(new SnmpOID(NAME));
            session.asyncSnmpGetBulkRequest(new SnmpOID[] {new SnmpOID(".1.3.6.1.2.1.1.4")}, 0, 2);
            session.asyncSnmpGetBulkRequest(new String[] {".1.3.6.1.2.1.1.4"}, 0, 2);
            // Keyed by request ID, so six distinct keys show that each request got its own reply.
            Map<Integer, String> seen = new HashMap<Integer, String>();
            for (int i = 0; i < 6; i++) {
                SnmpPdu pdu = got.poll(5, TimeUnit.SECONDS);
                assertTrue("reply " + i + " missing", pdu != null);
                String names = pdu.getVarBind(0).getName().toString();
                for (int j = 1; j < pdu.getVarBindCount(); j++) {
                    names += " " + pdu.getVarBind(j).getName();
                }
                seen.put(pdu.getRequestID(), names);
            }
            assertEquals(6, seen.size());
            assertEquals(expected, new HashSet<String>(seen.values()));
            for (int id : seen.keySet()) {
                // Once a reply has been delivered, its request ID no longer maps to anything in
                // pendingPdus.
                assertTrue(session.pendingPdus.get(id) == null);
            }
        } finally {
            session.close();
        }
    }

    @Test
    public void listenerThatRemovesItselfLeavesOthersTheirMsgs() throws Exception {
        final SnmpSession session = open(1);
        final LinkedBlockingQueue<Msg> got = new LinkedBlockingQueue<Msg>();
        // The first listener removes itself while a message is being delivered; the second must
        // still receive that same message.
        session.addListener(new Listener() {
            public void handleMsg(Object from, Msg msg) {
                session.removeListener(this);
            }
        });
        session.addListener(new Listener() {
            public void handleMsg(Object from, Msg msg) {
                got.add(msg);
            }
        });
        try {
            session.asyncSnmpGetRequest(NAME);
            // instanceof is false for null, so no message within 5 seconds fails here too.
            assertTrue(got.poll(5, TimeUnit.SECONDS) instanceof SnmpPdu);
        } finally {
            session.close();
        }
    }

    @Test(timeout = 10000)
    public void getOverTcp() throws Exception {
        // the session's port has only a TCP relay to snmpd's TCP endpoint: a UDP request goes nowhere
        final ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        relay.setSoTimeout(5000);
        Thread relaying = new Thread() {
            public void run() {
                // Relays one read in each direction: the session's request goes to snmpd's TCP
                // port and the reply comes back. An IOException, such as accept failing after
                // relay is closed in finally, just ends the thread.
                try (Socket in = relay.accept(); Socket out = new Socket("127.0.0.1", agent.port)) {
                    byte[] b = new byte[65535];
                    out.getOutputStream().write(b, 0, in.getInputStream().read(b));
                    in.getOutputStream().write(b, 0, out.getInputStream().read(b));
                } catch (IOException e) {
                }
            }
        };
        relaying.start();
        SnmpSession session = new SnmpSession("127.0.0.1", relay.getLocalPort(), "public", "private", 1);
        try {
            // Switching to TCP sends the request to the relay, since nothing on this port answers
            // UDP.
            session.setTransportLayer(Session.TCP);
            String expected = cli("snmpget", "-v2c", "-c", "public", "-Oqv", "tcp:127.0.0.1:" + agent.port,
                    NAME).replaceAll("^\"|\"$", "");
            // First checks that the agent gives the same value over UDP and TCP, then compares the
            // session's answer with it.
            assertEquals(value(agent("snmpget", NAME)[0]), expected);
            assertEquals(expected, session.snmpGetRequest(NAME).getFirstVarBind().getValue().toString());
        } finally {
            session.close();
            relay.close();
            relaying.join(5000);
        }
    }

    @Test(timeout = 20000)
    public void tcpGetTimesOutWhicheverComesFirst() throws Exception {
        // the peer's backlog takes the connection; nothing ever reads or answers it
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Calls setTransportLayer either before or after setRetries and setTimeout; both
            // orders must keep the retry and timeout settings in force.
            for (boolean timeoutFirst : new boolean[] {false, true}) {
                SnmpSession session = new SnmpSession("127.0.0.1", silent.getLocalPort(), "public", "public", 1);
                try {
                    if (!timeoutFirst) {
                        session.setTransportLayer(Session.TCP);
                    }
                    session.setRetries(1);
                    session.setTimeout(400);
                    if (timeoutFirst) {
                        session.setTransportLayer(Session.TCP);
                    }
                    long start = System.currentTimeMillis();
                    try {
                        session.snmpGetRequest(NAME);
                        fail("silent peer answered");
                    } catch (TimeoutException expected) {
                    }
                    // One retry means two tries, so at least 2 × 400 = 800 ms must pass.
                    assertTrue(System.currentTimeMillis() - start >= 2 * 400);
                } finally {
                    session.close();
                }
            }
        }
    }

    @Test
    public void closeAfterAsyncGetTellsListenerNothing() throws Exception {
        List<LinkedBlockingQueue<Msg>> afterClose = new ArrayList<LinkedBlockingQueue<Msg>>();
        // Repeats the sequence of reply, then close, 100 times, keeping each queue so that any
        // delivery arriving after its session closed shows up later.
        for (int round = 0; round < 100; round++) {
            final LinkedBlockingQueue<Msg> got = new LinkedBlockingQueue<Msg>();
            SnmpSession session = open(1);
            session.addListener(new Listener() {
                public void handleMsg(Object from, Msg msg) {
                    got.add(msg);
                }
            });
            session.asyncSnmpGetRequest(NAME);
            assertTrue(got.poll(5, TimeUnit.SECONDS) instanceof SnmpPdu);
            session.close();
            afterClose.add(got);
        }
        // Gives late deliveries half a second to arrive before all 100 queues are checked for
        // emptiness.
        Thread.sleep(500);
        for (LinkedBlockingQueue<Msg> got : afterClose) {
            assertEquals(null, got.poll());
        }
    }

    @Test
    public void stateFollowsOpenAndClose() throws Exception {
        SnmpSession session = open(1);
        // A new session reports state 1, whose text is State.STATES[1]; after close it reports 3,
        // whose text is "closed".
        assertEquals(1, session.getState());
        assertEquals(State.STATES[1], session.getStateString());
        session.close();
        assertEquals(3, session.getState());
        assertEquals("closed", session.getStateString());
    }
}
