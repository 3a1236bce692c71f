/*
 * Checks an incoming SNMPv3 request against the local engine ID, boots and time. When the ID does
 * not match, or the request falls outside the time window, it increments the matching counter and
 * sends a report PDU back through SnmpSender. It returns 0 when the request passes, 1 for an
 * unknown engine ID and 2 for a time-window failure.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.Logger;
import com.fenbetix.util.ArrayUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

class SnmpDiscovery {

    /**
     * A null counter is swapped for a new local one, so the report carries 1 and the caller's
     * reference stays null.
     */
    public static int checkDiscovery(SnmpV3Message req,
                                      byte[] usmEngineID,
                                      int engineTime,
                                      int engineBoots,
                                      DatagramSocket socket,
                                      InetAddress ip, int port,
                                      SnmpContext ctxt, SnmpCounter32 unknownEngineIDs, SnmpCounter32 notInTimeWindows)  {

        if(req == null) {
            return 0;
        }

        int reportOID = 0;
        byte[] reqEngineID =  req.getEngineID();
        SnmpPdu requestPdu =  (SnmpPdu) req.getResultPdu();
        SnmpVarBindList retVarBind = null;


        // An empty engine ID always counts as unknown, which also covers a request that carries no
        // ID yet.
        if (reqEngineID.length == 0 || !ArrayUtil.compareArray(reqEngineID, usmEngineID)) {
            reportOID = 1;
            retVarBind = new SnmpVarBindList();
            if(unknownEngineIDs == null) {
                unknownEngineIDs = new SnmpCounter32();
            }
            unknownEngineIDs.inc();
            retVarBind.add(new SnmpVarBind(".1.3.6.1.6.3.15.1.1.4.0", unknownEngineIDs));
        } else if (Math.abs(req.getEngineTime() - engineTime) > 150 || req.getEngineBoots() != engineBoots) {
            reportOID = 2;
            retVarBind = new SnmpVarBindList();
            if(notInTimeWindows == null) {
                notInTimeWindows = new SnmpCounter32();
            }
            notInTimeWindows.inc();
            retVarBind.add(new SnmpVarBind(".1.3.6.1.6.3.15.1.1.2.0", notInTimeWindows ));
        }

        // report check
        if (reportOID > 0) {
            // The report reuses the request ID so that the sender can pair it with its request.
            SnmpPdu retPdu = new SnmpPdu(-88, retVarBind.toArray(), requestPdu.getRequestID());
            try {
                SnmpSender.sendPdu(retPdu, req, socket, ip, port,
                        usmEngineID, engineTime, engineBoots, ctxt,
                        false);
            } catch (IOException e) {
                // A send failure is only logged, and the method still returns the report code.
                Logger.error(e);
            }
        }

        return reportOID;
    }

}
