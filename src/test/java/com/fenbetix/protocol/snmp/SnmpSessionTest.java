package com.fenbetix.protocol.snmp;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Manager requests against the snmpd that the test starts.
 */
public class SnmpSessionTest {
    static Daemon agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = Daemon.snmpd("snmpd.conf");
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.stop();
    }

    static String cli(String tool, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = tool;
        System.arraycopy(args, 0, cmd, 1, args.length);
        return Daemon.run(cmd)[1];
    }

    @Test
    public void getReturnsSysDescr() throws Exception {
        SnmpSession session = new SnmpSession("127.0.0.1", agent.port, "public", "private", 1);
        try {
            SnmpPdu response = session.snmpGetRequest(".1.3.6.1.2.1.1.1.0");
            String expected = cli("snmpget", "-v2c", "-c", "public", "-Oqv", "127.0.0.1:" + agent.port,
                    ".1.3.6.1.2.1.1.1.0").replaceAll("^\"|\"$", "");
            assertEquals(expected, response.getFirstVarBind().getValue().toString());
        } finally {
            session.close();
        }
    }
}
