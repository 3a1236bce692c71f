/*
 * Each task handles one datagram. It counts the packet, takes the SNMPv3 path when the BER version
 * field reads 3 and the v1/v2c path otherwise, and gets back either a PDU or null. A PDU is
 * stamped with the sender's address and port, counted as a trap and queued on the session's
 * dispatcher, so the listener calls run off this thread. Any failure while decoding or answering
 * is logged, and the datagram is dropped without reaching the listeners.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.Msg;
import com.fenbetix.util.Logger;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Decodes one datagram received by a SnmpTrapdSession, answers informs and SNMPv3
 * discovery, and hands the trap or inform to the session's listeners on its dispatcher.
 */
class ReceiveTask implements Runnable {

    // usmStatsUnknownEngineIDs and usmStatsNotInTimeWindows of the reports sent
    private static SnmpCounter32 unknownEngineIDs = new SnmpCounter32();
    /**
     * Static, so reports from every session add to the same two counters.
     */
    private static SnmpCounter32 notInTimeWindows = new SnmpCounter32();

    private final SnmpTrapdSession session;
    private final byte[] data;
    private final int length;
    private final InetAddress address;
    private final int port;

    ReceiveTask(SnmpTrapdSession session, byte[] data, int length, InetAddress address, int port) {
        this.session = session;
        this.data = data;
        this.length = length;
        this.address = address;
        this.port = port;
    }

    public void run() {
        SnmpTrapdSession.getPacketCounter().inc();
        if (Logger.getLevelInt() == Logger.DEBUG) {
            Logger.debug("RECV trap data length = " + length + ", from " + address.getHostAddress() + ":" + port);
            Logger.hexDump(data, 0, length);
        }
        try {
            SnmpDataType received;
            if (BerDecoder.getSnmpVersion(data, length) == 3) {
                received = receiveV3();
            } else {
                received = receiveV1V2c();
            }
            // Null comes only from the v3 path, after a discovery report was sent.
            if (received == null) {
                return;
            }
            if (received instanceof SnmpPdu) {
                ((SnmpPdu) received).setSourceAddress(address.getHostAddress());
                ((SnmpPdu) received).setSourcePort(port);
            }
            SnmpTrapdSession.getTrapCounter().inc();
            // Made final so the dispatched Runnable can capture it.
            final Msg msg = (Msg) received;
            SnmpTrapdSession.getDispatcherOf(session).execute(new Runnable() {
                public void run() {
                    session.notifyListeners(msg);
                }
            });
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // v1 traps, v2c traps and informs; an inform is answered with a response
    private SnmpDataType receiveV1V2c() throws Exception {
        SnmpDataType received = new BerDecoder(data, length).readPdu(false);
        if (received.getType() == -90) {
            SnmpPdu inform = (SnmpPdu) received;
            // The response reuses the inform's varbinds and request ID so the sender can match it,
            // and goes back on the session's own socket with the inform's community.
            SnmpPdu response = new SnmpPdu(-94, inform.varBindList.toArray(), inform.getRequestID());
            SnmpTrapSender.sendPdu(address.getHostAddress(), port, response, null, inform.community,
                    SnmpTrapdSession.getSocketOf(session));
        }
        return received;
    }

    // v3 traps and informs; a reportable message first goes through the discovery checks, and
    // is dropped when a report was sent
    private SnmpDataType receiveV3() throws Exception {
        byte[] engineID = session.getEngineID();
        DatagramSocket socket = SnmpTrapdSession.getSocketOf(session);
        SnmpV3Message request = SnmpV3Message.decodePduMsg(0, data, length, session, 2, engineID);
        int engineTime = SnmpTrapdSession.getEngineTime();
        int engineBoots = SnmpTrapdSession._engineBoots;
        // Only reportable messages get the discovery checks; a positive result means a report was
        // sent in place of handling the message.
        if (request.header.reportable) {
            if (SnmpDiscovery.checkDiscovery(request, engineID, engineTime, engineBoots, socket, address, port,
                    session, unknownEngineIDs, notInTimeWindows) > 0) {
                return null;
            }
        }
        SnmpPdu pdu = (SnmpPdu) request.getResultPdu();
        if (pdu.getType() == -90) {
            // The answer is built with the decoded request and this session's engine ID, boots and
            // time.
            SnmpPdu response = new SnmpPdu(-94, pdu.varBindList.toArray(), pdu.getRequestID());
            SnmpSender.sendPdu(response, request, socket, address, port, engineID, engineTime, engineBoots,
                    session, false);
        }
        return pdu;
    }
}
