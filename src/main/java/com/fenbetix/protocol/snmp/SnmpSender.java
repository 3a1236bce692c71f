package com.fenbetix.protocol.snmp;

import com.fenbetix.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends SNMPv3 responses and reports from the local (authoritative) engine.
 */
class SnmpSender {

    private SnmpSender() {
    }

    /**
     * Sends a response or report to an SNMPv3 request, with the request's msgID, user, security
     * level and context, from the local engine with the given ID, time and boots. A request from an
     * unknown user (a discovery request) is answered without authentication or privacy.
     *
     * @param trim passed on to the PDU encoding
     */
    static void sendPdu(SnmpPdu pdu, SnmpV3Message request, DatagramSocket socket, InetAddress ip,
                        int port, byte[] engineID, int engineTime, int engineBoots,
                        SnmpContext context, boolean trim) throws IOException {
        UsmUser user = request.usmUser;
        byte securityLevel = request.getSecurityLevel();
        // A request from an unknown user: a user is built from the requested name and the local
        // engine ID.
        if (user == null) {
            user = new UsmUser(request.getUserName(), null, null, 0, null, engineID);
            // Level 0: the reply is neither authenticated nor encrypted.
            securityLevel = 0;
        }
        // the request's context, or the local engine's when it has none (a discovery request)
        SnmpPdu requestPdu = (SnmpPdu) request.getResultPdu();
        byte[] contextEngineID = requestPdu.getContextEngineID();
        pdu.setContextEngineID((contextEngineID == null || contextEngineID.length == 0) ? engineID : contextEngineID);
        pdu.setContextName(requestPdu.getContextName());

        SnmpV3Message msg = new SnmpV3Message(pdu);
        int length;
        try {
            // The request's msgID is reused so the requester can match the reply to its request.
            length = msg.encodeMessage(engineID, engineTime, engineBoots, context, user,
                    securityLevel, request.getMsgID(), trim);
        } catch (SnmpEncodingException e) {
            Logger.error(e);
            // Encoding failures reach the caller as IOException; the cause is only logged.
            throw new IOException("Corrupted PDU data");
        }
        // The hex dump is built only at DEBUG level.
        if (Logger.getLevelInt() == Logger.DEBUG) {
            Logger.debug("SEND v3 data length = " + length + ", to " + ip.getHostAddress() + ":" + port);
            Logger.hexDump(msg.getResult(), 0, length);
        }
        // length bounds the packet to the encoded bytes of the result buffer.
        socket.send(new DatagramPacket(msg.getResult(), length, ip, port));
    }
}
