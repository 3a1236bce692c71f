/*
 * Tests SNMPv3 requests made by SnmpSession against one snmpd started for the class from
 * snmpd-v3.conf, and checks each result against net-snmp tools queried over v2c with community
 * public. start reads the agent's engine ID before any test runs, so tests can compare it with the
 * engine a session discovers and can build localized keys for it. Most tests make a fresh session,
 * call setV3Params and then issue requests. assertDiscoversAndGets counts the agent's discovery
 * probes before and after the first GET and closes the session it is given. The agent is shared by
 * all tests, so its counters and the sysContact value written here carry over between tests.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenbetix.protocol.Target;
import com.fenbetix.protocol.TimeoutException;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SNMPv3 (USM) requests through SnmpSession against the snmpd that the test starts, with the
 * users of snmpd-v3.conf.
 */
public class SnmpV3Test {
    static final String SYS_DESCR = ".1.3.6.1.2.1.1.1.0";
    /**
     * Read over v2c before and after a v3 GET to count the discovery probes that the agent has
     * answered.
     */
    static final String UNKNOWN_ENGINE_IDS = ".1.3.6.1.6.3.15.1.1.4.0";
    static Daemon agent;
    /**
     * Filled in by start and never changed afterwards; compared with each session's discovered
     * engine and passed to localizedKey.
     */
    static byte[] agentEngineId;

    @BeforeClass
    public static void start() throws Exception {
        agent = Daemon.snmpd("snmpd-v3.conf");
        // -Oqvx prints the value in hex, and every non-hex character such as a space is removed,
        // so output like 80 00 1F 88 becomes 80001F88 and gives four bytes.
        String hex = v2c("snmpget", "-Oqvx", ".1.3.6.1.6.3.10.2.1.1.0").replaceAll("[^0-9A-Fa-f]", "");
        agentEngineId = new byte[hex.length() / 2];
        for (int i = 0; i < agentEngineId.length; i++) {
            // Each pair of hex digits becomes one byte; the cast turns values above 127 negative,
            // so 88 gives -120.
            agentEngineId[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.stop();
    }

    /** A net-snmp tool's values (-Oqv) or OID/value lines (-Oqn) read with community public. */
    static String v2c(String tool, String option, String oid) throws Exception {
        // Index 1 of Daemon.run's result is used as the tool's text output; TrapReceiveTest
        // compares index 0 with "0" as the exit status.
        return Daemon.run(tool, "-v2c", "-c", "public", option, "127.0.0.1:" + agent.port, oid)[1];
    }

    static SnmpSession session() throws IOException {
        // Each call opens a new session that has no engine yet, which assertDiscoversAndGets
        // checks with assertNull before the first GET.
        SnmpSession session = new SnmpSession("127.0.0.1", agent.port, "", "", 3, 1);
        // One second bounds the wrong-privacy-password case in wrongPasswordsReadNothing, which
        // must end in TimeoutException.
        session.setTimeout(1000);
        return session;
    }

    /** RFC 3414 A.2: password to key, then the key localized with the engine ID. */
    static byte[] localizedKey(String algorithm, String password, byte[] engineId) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        byte[] pw = password.getBytes("US-ASCII");
        // Hashes the password repeated to 1048576 bytes, one byte at a time: for md5despass (10
        // characters) byte i is pw[i % 10], so the last byte fed in is pw[5].
        for (int i = 0; i < 1048576; i++) {
            md.update(pw[i % pw.length]);
        }
        byte[] ku = md.digest();
        // Digesting ku, then the engine ID, then ku again ties the key to one engine, so the same
        // password gives a different key for each engine ID.
        md.update(ku);
        md.update(engineId);
        md.update(ku);
        return md.digest();
    }

    /** The first GET discovers the agent's engine, keeps it for the target, then reads sysDescr. */
    static void assertDiscoversAndGets(SnmpSession session) throws Exception {
        try {
            // Read just before the GET, so the check below sees exactly one new probe whatever
            // earlier tests have done.
            int probes = Integer.parseInt(v2c("snmpget", "-Oqv", UNKNOWN_ENGINE_IDS));
            assertNull(session.engine);
            SnmpPdu response = session.snmpGetRequest(SYS_DESCR);
            // snmpget -Oqv prints a string inside double quotes; the anchored pattern removes only
            // one leading and one trailing quote.
            assertEquals(v2c("snmpget", "-Oqv", SYS_DESCR).replaceAll("^\"|\"$", ""),
                    response.getFirstVarBind().getValue().toString());
            // one probe with an empty engine ID, answered by a usmStatsUnknownEngineIDs report
            assertEquals(probes + 1, Integer.parseInt(v2c("snmpget", "-Oqv", UNKNOWN_ENGINE_IDS)));
            // The discovered engine has to be stored both on session.engine and in the lookup for
            // session.snmpTarget.
            assertArrayEquals(agentEngineId, session.engine.getEngineID());
            assertArrayEquals(agentEngineId, session.lookupEngine(session.snmpTarget).getEngineID());
        } finally {
            // Closing in finally means each call needs a fresh session, which is why the test
            // methods call session() again before each use.
            session.close();
        }
    }

    @Test
    public void getUnderEachSecurityLevel() throws Exception {
        SnmpSession session = session();
        // The four-argument form takes the user, the auth algorithm, the auth password and the
        // privacy password; the five-argument form below adds an int, passed here as 1.
        session.setV3Params("md5des", "MD5", "md5despass", "md5desprivpass");
        assertDiscoversAndGets(session);

        session = session();
        session.setV3Params("shaaes", "SHA", "shaaespass", 1, "shaaesprivpass");
        assertDiscoversAndGets(session);

        session = session();
        // An empty privacy password with a real auth password selects the authentication-only
        // user.
        session.setV3Params("authonly", "SHA", "authonlypass", "");
        assertDiscoversAndGets(session);

        session = session();
        // Both passwords are empty for the user without authentication, but an algorithm is still
        // passed.
        session.setV3Params("noauth", "MD5", "", "");
        assertDiscoversAndGets(session);
    }

    /** CipherState's branches for setState(true) encrypt and decrypt as the agent does. */
    @Test
    public void privacyWithCipherStateSwitchedOn() throws Exception {
        CryptoUtil.initialize();    // its first call switches the branches off
        // Must follow initialize: if setState(true) came first, initialize would switch the
        // branches back off. finally restores false so the other tests run with them off.
        CipherState.setState(true);
        try {
            SnmpSession session = session();
            session.setV3Params("md5des", "MD5", "md5despass", "md5desprivpass");
            assertDiscoversAndGets(session);

            session = session();
            session.setV3Params("shaaes", "SHA", "shaaespass", 1, "shaaesprivpass");
            assertDiscoversAndGets(session);
        } finally {
            CipherState.setState(false);
        }
    }

    @Test
    public void keyFormReachesAgent() throws Exception {
        SnmpSession session = session();
        // The keys are computed locally for the engine ID read in start, so the agent accepts them
        // only if that engine ID is the one it uses; the empty string and empty byte array are
        // passed as they stand.
        session.setV3Params("md5des", "MD5", localizedKey("MD5", "md5despass", agentEngineId),
                localizedKey("MD5", "md5desprivpass", agentEngineId), "", new byte[0]);
        assertDiscoversAndGets(session);
    }

    @Test
    public void getNextWalkAndSetUnderAuthPriv() throws Exception {
        SnmpSession session = session();
        session.setV3Params("shaaes", "SHA", "shaaespass", 1, "shaaesprivpass");
        try {
            String next = v2c("snmpgetnext", "-Oqn", SYS_DESCR);
            // -Oqn prints the OID, a space and the value; the text before the first space is the
            // OID the session must return.
            assertEquals(next.substring(0, next.indexOf(' ')),
                    session.snmpGetNextRequest(SYS_DESCR).getFirstVarBind().getName().toString());

            List<String> walked = new ArrayList<>();
            for (SnmpVarBind vb : session.snmpGetSubtree(".1.3.6.1.2.1.1")) {
                walked.add(vb.getName().toString());
            }
            List<String> expected = new ArrayList<>();
            for (String line : v2c("snmpwalk", "-Oqn", ".1.3.6.1.2.1.1").split("\n")) {
                // Only lines that begin with a dot start a binding; the extra lines of a value
                // that spans lines are skipped.
                if (line.startsWith(".")) {
                    expected.add(line.substring(0, line.indexOf(' ')));
                }
            }
            assertEquals(expected, walked);

            // nanoTime makes the value new on every run, so reading it back proves that this SET
            // took effect and not one from an earlier run.
            String contact = "t5-" + System.nanoTime();
            SnmpPdu set = new SnmpPdu(-93, new SnmpVarBind[] {
                new SnmpVarBind(".1.3.6.1.2.1.1.4.0", new SnmpOctetString(contact))});
            // An error status of 0 is required.
            assertEquals(0, session.snmpSetRequest(set).getErrorStatus());
            // -Oqv keeps the quotes around a string, so the expected text is quoted as well.
            assertEquals("\"" + contact + "\"", v2c("snmpget", "-Oqv", ".1.3.6.1.2.1.1.4.0"));
        } finally {
            session.close();
        }
    }

    /** A discovery that times out leaves the user as it was set, to be read as at the next target. */
    @Test
    public void failedDiscoveryKeepsTheUser() throws Exception {
        // A bound UDP socket that never reads or answers, so any request sent to it times out.
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        SnmpSession session = new SnmpSession("127.0.0.1", silent.getLocalPort(), "", "", 3, 1);
        try {
            session.setTimeout(300);
            session.setV3Params("shaaes", "SHA", "shaaespass", 1, "shaaesprivpass");
            try {
                session.snmpGetRequest(SYS_DESCR);
                fail("silent peer answered");
            } catch (TimeoutException expected) {
            }
            // Only the target changes; the GET can succeed against the real agent only if the user
            // set above is still in effect.
            session.setTarget(new Target("127.0.0.1", agent.port));
            assertEquals(v2c("snmpget", "-Oqv", SYS_DESCR).replaceAll("^\"|\"$", ""),
                    session.snmpGetRequest(SYS_DESCR).getFirstVarBind().getValue().toString());
        } finally {
            session.close();
            silent.close();
        }
    }

    /** A reply whose engine time runs ahead of the local estimate is in time (RFC 3414 3.2.7 b). */
    @Test
    public void replyAheadOfTheLocalClockIsInTime() throws Exception {
        SnmpSession session = session();
        session.setV3Params("shaaes", "SHA", "shaaespass", 1, "shaaesprivpass");
        try {
            // write sends without waiting for the reply; it must already have run discovery,
            // because session.engine is used on the next line.
            session.write(new SnmpPdu(-96, new SnmpVarBind[] {new SnmpVarBind(SYS_DESCR, new SnmpNull())}));
            // the estimate falls behind before the reply is read
            session.engine.setEngineTime(session.engine.getEngineTime() - 1000);
            // The reply's engine time is now ahead of the lowered estimate by the 1000 subtracted
            // above, and receiveObject must still accept it.
            SnmpPdu response = (SnmpPdu) session.receiveObject();
            assertEquals(SYS_DESCR, response.getFirstVarBind().getName().toString());
        } finally {
            session.close();
        }
    }

    /** The reply to an earlier request, read while waiting for a later one, is passed over. */
    @Test
    public void earlierReplyIsPassedOverWithoutAuth() throws Exception {
        SnmpSession session = session();
        session.setV3Params("noauth", "MD5", "", "");
        try {
            // The reply to this first GET is never read by its own call; the next snmpGetRequest
            // must skip that reply and return the one for .1.3.6.1.2.1.1.5.0.
            session.write(new SnmpPdu(-96, new SnmpVarBind[] {new SnmpVarBind(SYS_DESCR, new SnmpNull())}));
            SnmpPdu response = session.snmpGetRequest(".1.3.6.1.2.1.1.5.0");
            assertEquals(".1.3.6.1.2.1.1.5.0", response.getFirstVarBind().getName().toString());
        } finally {
            session.close();
        }
    }

    @Test
    public void wrongPasswordsReadNothing() throws Exception {
        SnmpSession session = session();
        // A wrong auth password with the right privacy password gets a report back instead of
        // data.
        session.setV3Params("md5des", "MD5", "wrongauthpass", "md5desprivpass");
        try {
            SnmpPdu response = session.snmpGetRequest(SYS_DESCR);
            assertTrue(response.securityError);
            assertEquals(-88, response.getCommand());
            // The report carries the wrong-digests counter as its first binding.
            assertEquals(AgentUsmStats.USM_STATS_WRONG_DIGESTS, response.getFirstVarBind().getName());
        } finally {
            session.close();
        }

        session = session();
        // A right auth password with a wrong privacy password gets no answer at all.
        session.setV3Params("md5des", "MD5", "md5despass", "wrongprivpass");
        try {
            SnmpPdu response = session.snmpGetRequest(SYS_DESCR);
            fail("read with a wrong privacy password: " + Arrays.toString(response.getVarBinds()));
        } catch (TimeoutException expected) {
            // the agent cannot decrypt the request and drops it
        } finally {
            session.close();
        }
    }
}
