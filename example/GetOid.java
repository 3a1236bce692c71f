import com.fenbetix.protocol.snmp.SnmpPdu;
import com.fenbetix.protocol.snmp.SnmpSession;

/**
 * GETs one OID from an agent and prints its value.
 * Arguments: host port community oid
 */
public class GetOid {
    public static void main(String[] args) throws Exception {
        SnmpSession session = new SnmpSession(args[0], Integer.parseInt(args[1]), args[2], args[2], 1);
        try {
            SnmpPdu response = session.snmpGetRequest(args[3]);
            System.out.println(response.getFirstVarBind().getValue());
        } finally {
            // Closed in finally so the session is released even when the request or the print
            // throws.
            session.close();
        }
    }
}
