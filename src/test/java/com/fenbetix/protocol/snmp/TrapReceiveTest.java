/*
 * Runs one SnmpTrapdSession on a free loopback port for the whole class, with a receiver engine
 * ID, two v3 users and a daemon thread in waitForTrap; its listener puts every delivered message
 * into a shared queue. Each test sends traps or informs with the snmptrap or snmpinform tool, or
 * from an SnmpSession, and then takes messages with next, which waits up to five seconds. The
 * queue is cleared before each test so that a message from one test cannot satisfy another.
 * toV1TrapMapping needs neither the receiver nor the tools.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.Msg;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Traps and informs from Debian's snmptrap/snmpinform received by an SnmpTrapdSession.
 */
public class TrapReceiveTest {
    /**
     * trapuser's keys are tied to SENDER_ENGINE, which the v3 snmptrap calls pass with -e;
     * informuser's are tied to RECEIVER_ENGINE, the engine that snmpinform has to discover from
     * the receiver.
     */
    static final String SENDER_ENGINE = "8000000001020304";
    static final String RECEIVER_ENGINE = "80000000010a0b0c0d";
    /**
     * Filled by the receive thread and drained by the tests; a blocking queue lets next wait for a
     * delivery.
     */
    static final LinkedBlockingQueue<Msg> received = new LinkedBlockingQueue<Msg>();
    static SnmpTrapdSession session;
    static Thread loop;
    static String address;

    @BeforeClass
    public static void start() throws Exception {
        int port = Daemon.freePort();
        address = "127.0.0.1:" + port;
        session = new SnmpTrapdSession(port, InetAddress.getByName("127.0.0.1"));
        session.setEngineID(bytes(RECEIVER_ENGINE));
        session.addV3Params("trapuser", "SHA", "authpass1", 1, "privpass1", bytes(SENDER_ENGINE));
        session.addV3Params("informuser", "SHA", "authpass2", 1, "privpass2", bytes(RECEIVER_ENGINE));
        session.addListener(new Listener() {
            public void handleMsg(Object s, Msg msg) {
                received.add(msg);
            }
        });
        // Receiving runs on its own thread so the tests can send in the meantime; as a daemon
        // thread it cannot keep the JVM alive if close does not end it.
        loop = new Thread(new Runnable() {
            public void run() {
                session.waitForTrap();
            }
        });
        loop.setDaemon(true);
        loop.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
        // A bounded join, so a loop that does not return cannot hang the run.
        loop.join(5000);
    }

    @Before
    public void drain() {
        received.clear();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // Two hex digits per byte, so SENDER_ENGINE gives 8 bytes and its first, 80, becomes
            // -128.
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static Msg next() throws InterruptedException {
        // A null after 5 seconds means nothing was delivered and fails the test with this message.
        Msg msg = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing received", msg);
        return msg;
    }

    static String[] run(String... cmd) throws Exception {
        return Daemon.run(cmd);
    }

    @Test
    public void v1TrapIsDelivered() throws Exception {
        // snmptrap -v1 takes the enterprise, the agent address, generic 6, specific 17 and uptime
        // 12345, then one binding.
        String[] r = run("snmptrap", "-v1", "-c", "public", address, ".1.3.6.1.4.1.8072.2.3", "127.0.0.9",
                "6", "17", "12345", ".1.3.6.1.2.1.1.5.0", "s", "hello");
        // r[1] is shown as the failure message if the exit status r[0] is not "0".
        assertEquals(r[1], "0", r[0]);
        SnmpV1Trap trap = (SnmpV1Trap) next();
        assertEquals(".1.3.6.1.4.1.8072.2.3", trap.getEnterprise().toString());
        assertEquals("127.0.0.9", trap.getIpAddress());
        assertEquals(6, trap.getGeneric());
        assertEquals(17, trap.getSpecific());
        assertEquals(12345, trap.getTimestamp());
        assertEquals(1, trap.getVarBindCount());
        assertEquals(".1.3.6.1.2.1.1.5.0", trap.getVarBind(0).getName().toString());
        assertEquals("hello", trap.getVarBind(0).getValue().toString());
    }

    @Test
    public void v2cTrapIsDeliveredAndConvertsToV1() throws Exception {
        String[] r = run("snmptrap", "-v2c", "-c", "public", address, "4321", ".1.3.6.1.6.3.1.1.5.3",
                ".1.3.6.1.2.1.2.2.1.1.2", "i", "2");
        assertEquals(r[1], "0", r[0]);
        SnmpTrap trap = (SnmpTrap) next();
        // The uptime, the trap OID and the one binding given, which is why the trap OID is read as
        // the value of binding 1.
        assertEquals(3, trap.getVarBindCount());
        assertEquals(4321, ((SnmpTimeTicks) trap.getVarBind(0).getValue()).getValue());
        assertEquals(".1.3.6.1.6.3.1.1.5.3", trap.getVarBind(1).getValue().toString());
        assertEquals(".1.3.6.1.2.1.2.2.1.1.2", trap.getVarBind(2).getName().toString());
        assertEquals("2", trap.getVarBind(2).getValue().toString());
        SnmpV1Trap v1 = trap.toV1Trap();
        // The mapping checked in toV1TrapMapping places .1.3.6.1.6.3.1.1.5.3 at generic 2.
        assertEquals(2, v1.getGeneric());
        assertEquals(1, v1.getVarBindCount());    // sysUpTime.0 and snmpTrapOID.0 are not carried
        assertEquals("127.0.0.1", v1.getIpAddress());
        assertEquals(4321, v1.getTimestamp());
    }

    /** RFC 3584 section 3.2: the six generic traps map to 0..5, others to 6 and their last arc. */
    @Test
    public void toV1TrapMapping() {
        for (int i = 0; i < 6; i++) {
            SnmpOID oid = new SnmpOID(".1.3.6.1.6.3.1.1.5." + (i + 1));
            // The bindings are null; only the trap OID drives the mapping.
            SnmpV1Trap v1 = new SnmpTrap(1, oid, null).toV1Trap();
            assertEquals(oid.toString(), i, v1.getGeneric());
            assertEquals(".1.3.6.1.6.3.1.1.5", v1.getEnterprise().toString());
        }
        // With a 0 before its last arc, both the 9 and the 0 are removed to give the enterprise;
        // in the next case, without the 0, only the last arc is removed.
        SnmpV1Trap v1 = new SnmpTrap(1, new SnmpOID(".1.3.6.1.4.1.8072.2.3.0.9"), null).toV1Trap();
        assertEquals(6, v1.getGeneric());
        assertEquals(9, v1.getSpecific());
        assertEquals(".1.3.6.1.4.1.8072.2.3", v1.getEnterprise().toString());
        v1 = new SnmpTrap(1, new SnmpOID(".1.3.6.1.4.1.8072.2.3.7"), null).toV1Trap();
        assertEquals(6, v1.getGeneric());
        assertEquals(7, v1.getSpecific());
        assertEquals(".1.3.6.1.4.1.8072.2.3", v1.getEnterprise().toString());
    }

    @Test
    public void v2cInformIsAnswered() throws Exception {
        // -t 1 and -r 1 keep the tool's wait short; the empty argument leaves the uptime to the
        // tool, and a zero exit shows that the receiver answered.
        String[] r = run("snmpinform", "-v2c", "-c", "public", "-t", "1", "-r", "1", address, "",
                ".1.3.6.1.4.1.8072.2.3.0.1", ".1.3.6.1.2.1.1.5.0", "s", "inform");
        assertEquals(r[1], "0", r[0]);
        SnmpPdu inform = (SnmpPdu) next();
        assertEquals(-90, inform.getType());
        assertEquals(".1.3.6.1.4.1.8072.2.3.0.1", inform.getVarBind(1).getValue().toString());
        assertEquals("inform", inform.getVarBind(2).getValue().toString());
    }

    @Test
    public void v3TrapIsDecryptedOnlyWithTheRightPassword() throws Exception {
        // Sent first, with the wrong auth password; the tool still exits 0 because a trap gets no
        // answer.
        String[] bad = run("snmptrap", "-v3", "-e", "0x" + SENDER_ENGINE, "-u", "trapuser", "-l", "authPriv",
                "-a", "SHA", "-A", "wrongpass1", "-x", "AES", "-X", "privpass1", address, "",
                ".1.3.6.1.4.1.8072.2.3.0.2");
        assertEquals(bad[1], "0", bad[0]);
        String[] r = run("snmptrap", "-v3", "-e", "0x" + SENDER_ENGINE, "-u", "trapuser", "-l", "authPriv",
                "-a", "SHA", "-A", "authpass1", "-x", "AES", "-X", "privpass1", address, "",
                ".1.3.6.1.4.1.8072.2.3.0.3", ".1.3.6.1.2.1.1.5.0", "s", "secret");
        assertEquals(r[1], "0", r[0]);
        // the wrong-password trap, sent first, must not be the one delivered
        SnmpPdu trap = (SnmpPdu) next();
        assertEquals(".1.3.6.1.4.1.8072.2.3.0.3", trap.getVarBind(1).getValue().toString());
        assertEquals("secret", trap.getVarBind(2).getValue().toString());
        // Nothing else may arrive within 300 ms, so the bad trap was dropped and not just delayed.
        assertEquals(null, received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void v3InformIsDiscoveredAndAnswered() throws Exception {
        // No -e is given, so snmpinform has to discover the receiver's engine ID, which
        // informuser's keys were tied to.
        String[] r = run("snmpinform", "-v3", "-u", "informuser", "-l", "authPriv", "-a", "SHA", "-A",
                "authpass2", "-x", "AES", "-X", "privpass2", "-t", "1", "-r", "1", address, "",
                ".1.3.6.1.4.1.8072.2.3.0.4", ".1.3.6.1.2.1.1.5.0", "s", "v3inform");
        assertEquals(r[1], "0", r[0]);
        SnmpPdu inform = (SnmpPdu) next();
        assertEquals(-90, inform.getType());
        assertEquals(".1.3.6.1.4.1.8072.2.3.0.4", inform.getVarBind(1).getValue().toString());
        assertEquals("v3inform", inform.getVarBind(2).getValue().toString());
    }

    /**
     * A v3 inform from a session to a receiver whose clock reads more than 150 s. The session's
     * time synchronization (RFC 3414 section 4) sends time 0, older than the time window, and the
     * receiver's notInTimeWindow report gives it the receiver's time.
     */
    @Test
    public void v3InformFromSessionSynchronizesTime() throws Exception {
        SnmpTrapdSession.startTime -= 1000000;    // the receiver's clock reads 1000 s more
        // Sends to the receiver's own port, read from its socket.
        SnmpSession s = new SnmpSession("127.0.0.1", session.getSocket().getLocalPort(), "", "", 3, 1);
        try {
            s.setTimeout(2000);
            s.setV3Params("informuser", "SHA", "authpass2", 1, "privpass2");
            SnmpVarBind[] vb = {new SnmpVarBind(".1.3.6.1.2.1.1.5.0", new SnmpOctetString("synced"))};
            // 78 is passed as it stands; a response of type -94 is expected.
            assertEquals(-94, s.snmpInformRequest(78, new SnmpOID(".1.3.6.1.4.1.8072.2.3.0.6"), vb).getType());
            // An engine time of at least 1000 shows the session took the receiver's shifted clock
            // from the report and did not keep its own time of 0.
            assertTrue(s.engine.getEngineTime() >= 1000);
            assertEquals("synced", ((SnmpPdu) next()).getVarBind(2).getValue().toString());
        } finally {
            s.close();
            // Restored in finally so the tests that follow see the receiver's normal clock.
            SnmpTrapdSession.startTime += 1000000;
        }
    }

    /** A receiver closed before it ever listened gives its port back. */
    @Test
    public void closeBeforeListeningFreesThePort() throws Exception {
        int port = Daemon.freePort();
        new SnmpTrapdSession(port, InetAddress.getByName("127.0.0.1")).close();
        // Binding the same port again throws if close had left it open.
        new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void informRequestFromSessionIsAnswered() throws Exception {
        SnmpSession s = new SnmpSession("127.0.0.1", session.getSocket().getLocalPort(), "public", "public", 1);
        try {
            s.setTimeout(2000);
            SnmpVarBind[] vb = {new SnmpVarBind(".1.3.6.1.2.1.1.5.0", new SnmpOctetString("mine"))};
            SnmpPdu response = s.snmpInformRequest(77, new SnmpOID(".1.3.6.1.4.1.8072.2.3.0.5"), vb);
            assertEquals(-94, response.getType());
            // The answer repeats the inform's three bindings, so binding 2 holds the value that
            // was sent.
            assertEquals(3, response.getVarBindCount());
            assertEquals("mine", response.getVarBind(2).getValue().toString());
            SnmpPdu inform = (SnmpPdu) next();
            // A session's inform must be delivered as an SnmpInform, while the tool's inform is
            // only checked as an SnmpPdu.
            assertTrue(inform instanceof SnmpInform);
            assertEquals(".1.3.6.1.4.1.8072.2.3.0.5", inform.getVarBind(1).getValue().toString());
        } finally {
            s.close();
        }
    }
}
