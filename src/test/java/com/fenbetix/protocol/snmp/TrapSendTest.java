/*
 * Sends SNMP v1, v2c and v3 traps and a v2c inform to one snmptrapd daemon that all the tests
 * share, then checks what the daemon wrote to its log. The daemon is started once before the first
 * test and stopped after the last one. Each test sends through the library and then calls
 * assertLogged, which polls the log for up to five seconds before asserting.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Traps and informs sent by the library to Debian's snmptrapd.
 */
public class TrapSendTest {
    /**
     * Set in start and used for its port by every send, so no test can run before start.
     */
    static Daemon trapd;

    @BeforeClass
    public static void start() throws Exception {
        trapd = Daemon.snmptrapd("snmptrapd.conf");
    }

    @AfterClass
    public static void stop() throws Exception {
        trapd.stop();
    }

    /** Waits until the snmptrapd log holds all the texts; returns the log. */
    static String awaitLog(String... texts) throws Exception {
        // Polls every 50 ms until every text is present or the 5000 ms deadline passes, then
        // returns the latest log either way; a missing text surfaces later as a failed assertion,
        // not as a timeout.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            String log = trapd.log();
            boolean all = true;
            for (String t : texts) {
                // The &= keeps going through all texts, and a single missing one makes the result
                // false.
                all &= log.contains(t);
            }
            if (all || System.currentTimeMillis() > end) {
                return log;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Checks each text separately after waiting, so a failure names the first missing text and
     * prints the whole log.
     */
    static void assertLogged(String... texts) throws Exception {
        String log = awaitLog(texts);
        for (String t : texts) {
            assertTrue("not in snmptrapd log: " + t + "\n" + log, log.contains(t));
        }
    }

    /**
     * Wraps one string as a varbind on .1.3.6.1.2.1.1.5.0, which snmptrapd logs as
     * "iso.3.6.1.2.1.1.5.0 = STRING".
     */
    static SnmpVarBind[] name(String value) {
        return new SnmpVarBind[] {new SnmpVarBind(".1.3.6.1.2.1.1.5.0", new SnmpOctetString(value))};
    }

    @Test
    public void v1Trap() throws Exception {
        SnmpV1Trap trap = new SnmpV1Trap(new SnmpOID(".1.3.6.1.4.1.8072.2.3"));
        trap.setIpAddress("127.0.0.7");
        trap.setGeneric(6);
        trap.setSpecific(11);
        // Timeticks are hundredths of a second, so 5555 appears as Uptime 0:00:55.55; generic 6
        // makes the specific code 11 show as "Enterprise Specific Trap (11)".
        trap.setTimestamp(5555);
        trap.addVarBind(name("v1sent")[0]);
        SnmpTrapSender.sendTrap("127.0.0.1", trapd.port, trap);
        assertLogged("127.0.0.7 [127.0.0.7] (via UDP: [127.0.0.1]", "TRAP, SNMP v1, community PUBLIC",
                "iso.3.6.1.4.1.8072.2.3 Enterprise Specific Trap (11) Uptime: 0:00:55.55",
                "iso.3.6.1.2.1.1.5.0 = STRING: \"v1sent\"");
    }

    @Test
    public void v2cTrap() throws Exception {
        SnmpTrap trap = new SnmpTrap(1, new SnmpOID(".1.3.6.1.4.1.8072.2.3.0.12"), name("v2sent"));
        SnmpTrapSender.sendTrap("127.0.0.1", trapd.port, trap, false, "public");
        assertLogged("TRAP2, SNMP v2c, community public\tiso.3.6.1.2.1.1.3.0 = Timeticks:",
                "OID: iso.3.6.1.4.1.8072.2.3.0.12\tiso.3.6.1.2.1.1.5.0 = STRING: \"v2sent\"");
    }

    @Test
    public void v3Trap() throws Exception {
        byte[] engineID = TrapReceiveTest.bytes("8000000001020305");
        // The user credentials and engine ID are registered for this host and port before the trap
        // is sent.
        SnmpTrapSender.addV3Params("senduser", "SHA", "authpass3", 1, "privpass3", engineID, "127.0.0.1",
                trapd.port);
        SnmpTrapSender.setSnmpEngine("127.0.0.1", engineID, 10, 1);
        SnmpTrap trap = new SnmpTrap(1, new SnmpOID(".1.3.6.1.4.1.8072.2.3.0.13"), name("v3sent"));
        SnmpTrapSender.sendTrap("127.0.0.1", trapd.port, trap, true);
        assertLogged("TRAP2, SNMP v3, user senduser, context \tiso.3.6.1.2.1.1.3.0 = Timeticks:",
                "OID: iso.3.6.1.4.1.8072.2.3.0.13\tiso.3.6.1.2.1.1.5.0 = STRING: \"v3sent\"");
    }

    @Test
    public void informRequestIsAnswered() throws Exception {
        SnmpSession s = new SnmpSession("127.0.0.1", trapd.port, "public", "public", 1);
        try {
            s.setTimeout(2000);
            SnmpPdu response = s.snmpInformRequest(21, new SnmpOID(".1.3.6.1.4.1.8072.2.3.0.14"),
                    name("informed"));
            assertEquals(-94, response.getType());
            // An inform carries sysUpTime and snmpTrapOID first, so the name sent with it is
            // echoed at index 2.
            assertEquals("informed", response.getVarBind(2).getValue().toString());
            assertLogged("INFORM, SNMP v2c, community public\tiso.3.6.1.2.1.1.3.0 = Timeticks:",
                    "OID: iso.3.6.1.4.1.8072.2.3.0.14\tiso.3.6.1.2.1.1.5.0 = STRING: \"informed\"");
        } finally {
            // Closes the session even when an assertion above fails.
            s.close();
        }
    }
}
