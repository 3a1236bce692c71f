package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.TransportData;
import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.Target;
import com.fenbetix.protocol.TimeoutException;
import com.fenbetix.util.BooleanHolder;
import com.fenbetix.util.CTreeNode;
import com.fenbetix.util.DigitUtil;
import com.fenbetix.util.IntKeyMap;
import com.fenbetix.util.Logger;
import com.fenbetix.util.MibParseException;
import com.fenbetix.util.MibRegistry;
import com.fenbetix.util.MibTreeNode;
import com.fenbetix.util.StringSplitter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.text.ParseException;

/**
 * Main SNMP session object. Provides methods for sending SNMP requests
 * and loading MIBs.
 * <p>
 * You should create an instance of this class by specifying at least host name and
 * read community arguments.
 */

public class SnmpSession extends SnmpContext {

    // Contains requests which are waiting for a response.
    // key is the request id, value is the SnmpPdu.
    IntKeyMap pendingPdus = new IntKeyMap();
    UsmUser usmUser;         // used for SNMPv3
    SnmpEngine engine;         // SNMPv3 engine, used to communicate with the peer
    String contextName;     // v3 context
    /**
     * Null or empty means each PDU gets the engine ID looked up for the target when it is encoded.
     */
    byte[] contextEngineId;
    SnmpTarget snmpTarget;

    boolean closed = false;

    /**
     * Used only where a name is resolved through toOidWithContext with the session's version:
     * single-name requests, GetBulk by name and table lookup by plain name.
     */
    String mibVersion;

    /**
     * Creates new SNMP session with passed target host, port, read & write communities and version.
     *
     * @param host      SNMP target host
     * @param port      SNMP target port
     * @param readCmty  SNMP v1 and v2c read community name
     * @param writeCmty SNMP v1 and v2c write community name
     * @param version   SNMP version; 3 selects SNMPv3
     * @throws IOException if failed to open connection
     */
    public SnmpSession(String host, int port, String readCmty, String writeCmty, int version) throws IOException {
        this(new SnmpTarget(host, port, readCmty, writeCmty, version), 0);
    }

    /**
     * Creates new SNMP session with passed target host, port, read & write communities and version.
     *
     * @param host       SNMP target host
     * @param port       SNMP target port
     * @param readCmty   SNMP v1 and v2c read community name
     * @param writeCmty  SNMP v1 and v2c write community name
     * @param version    SNMP version; 3 selects SNMPv3
     * @param tries      the number of tries for a request
     * @throws IOException if failed to open connection
     */
    public SnmpSession(String host, int port, String readCmty, String writeCmty, int version, int tries) throws IOException {
        this(new SnmpTarget(host, port, readCmty, writeCmty, version), tries);
    }

    /**
     * Creates new SNMP session according to the passed SNMP target object.
     *
     * @param target the target host of this session
     * @param tries  the number of tries for a request
     * @throws IOException if failed to open connection
     */
    public SnmpSession(SnmpTarget target, int tries) throws IOException {
        super(target, tries);
        this.snmpTarget = target;
    }

    /**
     * Creates new SNMP session according to the passed SNMP target object.
     *
     * @param target the target host of this session
     * @throws IOException if failed to open connection
     */
    public SnmpSession(SnmpTarget target) throws IOException {
        this(target, 0);
    }

    /**
     * Sets the MIB version used when resolving MIB node names to OIDs.
     *
     * @param mibVersion the MIB version
     */
    public void setMibVersion(String mibVersion) {
        this.mibVersion = mibVersion;
    }

    /**
     * @return the mibVersion
     */
    public String getMibVersion() {
        return mibVersion;
    }

    /**
     * Loads specified MIB into the in-memory MIB tree.
     *
     * @param MibName name or path of the MIB to be loaded
     * @param dir     output directory passed to the MIB loader
     * @throws IOException    if cannot load MIB
     * @throws ParseException if MIB file is corrupted
     */
    public static void loadMib(String MibName, String dir) throws IOException, ParseException {
        MibUtil.loadMib(MibName, dir);
    }

    /**
     * Loads specified MIB into in-memory MIB tree. This function calls <code>loadMib(MibName, null)</code>.
     *
     * @throws IOException    if cannot load MIB
     * @throws ParseException if MIB parser fails
     * @see #loadMib(String, String)
     * @see #parseMib(String)
     */
    public static void loadMib(String MibName) throws IOException, ParseException {
        loadMib(MibName, null);
    }

    /**
     * Same as loadMib() but with a <code>recursive</code> flag.
     *
     * @see #loadMib(String, String)
     */
    public static void loadMib(String MibName, boolean recursive, String dir) throws IOException, ParseException {
        MibUtil.loadMib(MibName, recursive, dir);
    }

    public static void loadMib(String MibName, boolean recursive) throws IOException, ParseException {
        loadMib(MibName, recursive, null);
    }

    /**
     * Loads standard MIB-II into in-memory MIB tree.
     *
     * @see #loadMib(String, String)
     */
    public static void loadMib2() {
        MibUtil.loadMib2();
    }

    /**
     * Loads specified MIBs into in-memory MIB tree.
     *
     * @param MibNames names or paths of the MIBs to be loaded
     * @param dir      output directory passed to the MIB loader
     * @throws IOException       if load fails
     * @throws MibParseException if parse fails
     */
    public static void loadMibs(String[] MibNames, String dir) throws IOException, MibParseException {
        loadMibs(MibNames, true, dir);
    }

    public static void loadMibs(String[] MibNames, boolean recursive, String dir) throws IOException, MibParseException {
        MibUtil.loadMibs(MibNames, recursive, dir);
    }

    /**
     * Unloads specified MIB from the in-memory MIB tree.
     *
     * @param MibName full MIB name under which it was loaded
     */
    public static void unloadMib(String MibName) {
        MibUtil.unloadMib(MibName);
    }

    /**
     * Parses specified MIB.
     *
     * @param MibName full path name or just pure MIB name
     * @return parsed MIB tree
     * @throws IOException       if IO error occurs
     * @throws MibParseException if parse fails
     */
    public static MibTreeNode parseMib(String MibName) throws IOException, MibParseException {
        return MibUtil.parseMib(MibName);
    }

    /**
     * Parses specified MIB with a <code>recursive</code> flag.
     */
    public static MibTreeNode parseMib(String MibName, boolean recursive) throws IOException, MibParseException {
        return MibUtil.parseMib(MibName, recursive);
    }

    /**
     * Parses the specified MIBs without merging the resulting trees.
     *
     * @param MibNames names or paths of the MIBs to be parsed
     */
    public static MibTreeNode[] parseMibsWithoutMerge(String[] MibNames) throws IOException, MibParseException {
        return MibUtil.parseMibsWithoutMerge(MibNames, true);
    }

    /**
     * Parses the specified MIBs without merging the resulting trees.
     *
     * @param MibNames  names or paths of the MIBs to be parsed
     * @param recursive flag to specify whether to load the other MIBs or not.
     * @return the parsed MIB tree nodes.
     * @throws IOException
     * @throws MibParseException
     */
    public static MibTreeNode[] parseMibsWithoutMerge(String[] MibNames, boolean recursive) throws IOException, MibParseException {
        return MibUtil.parseMibsWithoutMerge(MibNames, recursive);
    }

    /**********************************************************************************************
     * Sending PDU methods.
     **********************************************************************************************/

    /**
     * Sends an SNMP message.
     *
     * @param pdu             the SNMP PDU to be sent.
     * @param waitForResponse whether to register the PDU as pending so that its
     *                        response is picked up by the receiving thread.
     */
    protected void sendPdu(SnmpPdu pdu, boolean waitForResponse) throws IOException {
        // Discovery runs once per engine, on the first SNMPv3 send. The discovering check is
        // needed because discoverEngine itself sends through this method.
        if (snmpTarget.getVersion() == 3 && engine == null) {
            //discover engine
            if (!discovering) {
                Logger.info("Start SNMPv3 discovery...");
                discoverEngine();
            }
        }
        // fix pdu's context name and context engine id according to user's config.
        TransportData pduData = null;
        try {
            pduData = getPduData(pdu);
        } catch (SnmpEncodingException e) {
            Logger.error(e);
            throw new IOException("Corrupted PDU data");
        }
        // The PDU is registered before it is sent, so a reply that arrives early can still be
        // matched by request ID. A duplicate request ID replaces the earlier entry.
        if (waitForResponse) {
            pendingPdus.put(pdu.getRequestID(), pdu);
        }

        if (Logger.getLevelInt() == Logger.DEBUG) {
            Logger.debug("SEND data length = " + pduData.getLength());
            Logger.hexDump(pduData.getData());
        }
        // A type 1 transport is opened on demand here, because send() and write() close it after
        // every exchange. Each new connection gets the session's timeout, as Session.open gives it.
        if (_transportLayer.getType() == TCP && !_transportLayer.isConnected()) {
            _transportLayer.open(snmpTarget.getHost(), snmpTarget.getPort());
            _transportLayer.setTimeout(_timeout);
        }
        _transportLayer.send(pduData);
    }

    /**
     * @param pdu
     * @return the encoded PDU data
     * @throws SnmpEncodingException
     */
    public TransportData getPduData(SnmpPdu pdu) throws SnmpEncodingException {
        TransportData pduData;
        if (snmpTarget.getVersion() == 3) {
            // Context name and engine ID are filled in only when the PDU has no context name. A
            // PDU with its own context name keeps whatever engine ID it carries.
            if (pdu.getContextName() == null) {
                pdu.setContextName(contextName);
                // A null or empty configured context engine ID falls back to the engine looked up
                // for _target, which is the one set by discovery.
                if (contextEngineId == null || contextEngineId.length == 0) {
                    pdu.setContextEngineID(lookupEngine(_target).getEngineID());
                } else {
                    // if set contextEngineId, use it first
                    pdu.setContextEngineID(contextEngineId);
                }
            }
            final SnmpV3Message v3msg = new SnmpV3Message(pdu);
            int status = v3msg.encodeForTarget(snmpTarget, this, usmUser);
            // For SNMPv3 the status returned by encodeForTarget is used as the data length.
            pduData = new TransportData(v3msg.getResult(), status);
        } else {
            BerEncoder ber = new BerEncoder();
            ber.encodeMessage(pdu, snmpTarget.getVersion()
                    , snmpTarget.getReadCommunity(), snmpTarget.getWriteCommunity());
            pduData = new TransportData(ber.getEncoded(), ber.getEncodedLength());
        }
        return pduData;
    }

    /**
     * Sends request and does not wait for reply. Immediately returns; the response
     * is delivered by the receiving thread.
     *
     * @param pdu SNMP request
     * @throws IOException if send fails
     */
    public void asyncSend(SnmpPdu pdu) throws IOException {
        // when async_send(), but we are in V3, then send engine_discover packet.
        setTimeout(0);
        sendPdu(pdu, true);
        // The receiving thread is started only after the PDU is pending, so its reply can be
        // matched.
        startThread();
    }

    /**
     * Async version of the <code>snmpGetRequest</code> that does not wait for response.
     *
     * @param oidStr OID string to execute the GetRequest-PDU
     * @throws IOException if fails to send PDU to network
     */
    public void asyncSnmpGetRequest(String oidStr) throws IOException {
        sendByName(-96, oidStr, false);
    }

    /**
     * Async version of the <code>snmpGetRequest</code> that does not wait for response.
     *
     * @param oid OID object to execute the GetRequest-PDU
     * @throws IOException if fails to send PDU to network
     */
    public void asyncSnmpGetRequest(SnmpOID oid) throws IOException {
        sendByOid(-96, oid, false);
    }

    /**
     * Async version of the <code>snmpGetRequest</code> for several OIDs in one GetRequest.
     *
     * @param oids array of OID strings
     * @throws IOException if PDU send fails
     */
    public void asyncSnmpGetRequest(String[] oids) throws IOException {
        sendByNames(-96, oids, false);
    }

    /**
     * Async version of the <code>snmpGetRequest</code> for several OIDs in one GetRequest.
     *
     * @param oids array of SnmpOID objects
     * @throws IOException if PDU send fails
     */
    public void asyncSnmpGetRequest(SnmpOID[] oids) throws IOException {
        sendByOids(-96, oids, false);
    }

    /**
     * Async version of the <code>snmpGetNextRequest</code> that does not wait for response.
     *
     * @param oidStr OID string to execute the GetNextRequest-PDU
     * @throws IOException if fails to send PDU to network
     */
    public void asyncSnmpGetNextRequest(String oidStr) throws IOException {
        sendByName(-95, oidStr, false);
    }

    /**
     * Async version of the <code>snmpGetNextRequest</code> that does not wait for response.
     *
     * @param oid OID object to execute the GetNextRequest-PDU
     * @throws IOException if fails to send PDU to network
     */
    public void asyncSnmpGetNextRequest(SnmpOID oid) throws IOException {
        sendByOid(-95, oid, false);
    }

    /**
     * Async version of the <code>snmpGetNextRequest</code> for several OIDs in one GetNextRequest.
     *
     * @param oids array of OID strings
     * @throws IOException if PDU send fails
     */
    public void asyncSnmpGetNextRequest(String[] oids) throws IOException {
        sendByNames(-95, oids, false);
    }

    /**
     * Async version of the <code>snmpGetNextRequest</code> for several OIDs in one GetNextRequest.
     *
     * @param oids array of SnmpOID objects
     * @throws IOException if PDU send fails
     */
    public void asyncSnmpGetNextRequest(SnmpOID[] oids) throws IOException {
        sendByOids(-95, oids, false);
    }

    /**
     * Async version of the <code>snmpGetBulkRequest</code>. Fills GETBULK-REQUEST PDU with passed
     * oids and sends the PDU to network but doesn't wait for response.
     *
     * @param oids          array of OID strings
     * @param nonRepeaters  specification according to RFC.
     * @param maxRepetition specification according to RFC.
     * @throws IOException if fails to send GETBULK PDU
     */
    public void asyncSnmpGetBulkRequest(String[] oids, int nonRepeaters, int maxRepetition)
            throws IOException {
        SnmpOID[] c_oids = toOidsWithContext(oids, mibVersion);
        SnmpPdu pdu = new SnmpPdu();
        pdu.setOIDs(c_oids);
        bulkRequest(pdu, nonRepeaters, maxRepetition, false);
    }

    /**
     * Async version of the <code>snmpGetBulkRequest</code>. Fills GETBULK-REQUEST PDU with passed
     * oids and sends the PDU to network but doesn't wait for response.
     *
     * @param oids          GetBulk OIDs
     * @param nonRepeaters  specification according to RFC.
     * @param maxRepetition specification according to RFC.
     * @throws IOException if fails to send GETBULK PDU
     */
    public void asyncSnmpGetBulkRequest(SnmpOID[] oids, int nonRepeaters, int maxRepetition)
            throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setOIDs(oids);
        bulkRequest(pdu, nonRepeaters, maxRepetition, false);
    }

    /**
     * Sends a prepared request, but does not wait for response.
     *
     * @param pdu User prepared SnmpPdu
     * @throws IOException on an error
     */
    public void write(SnmpPdu pdu) throws IOException {
        // The PDU is registered as pending, so its reply is meant for the receiving thread. A type
        // 1 transport is closed right after the send.
        sendPdu(pdu, true);
        // a TCP connection is closed after the write
        if (_transportLayer.getType() == TCP) {
            _transportLayer.close();
        }
    }

    /**
     * Blocks until a response to a pending request is received.
     */
    protected Object receiveObject() throws IOException {
        Object pending = null;
        SnmpDataType recv = null;
        // Loops until a PDU matches a pending request ID. That entry is removed, so each pending
        // request is answered only once. Unmatched PDUs, other objects and corrupted packets are
        // dropped, so this never returns null.
        do {
            try {
                recv = receiveResponse(-1);
                if (recv instanceof SnmpPdu) {
                    pending = pendingPdus.get(((SnmpPdu) recv).getRequestID());
                    if (pending != null) {
                        pendingPdus.remove(((SnmpPdu) recv).getRequestID());
                    } else {
                        recv = null;
                    }
                } else {
                    recv = null;
                }
            } catch (SnmpDecodingException e) {
                Logger.warn("Received corrupted packet");
            }
        } while (recv == null);
        return recv;
    }

    /**
     * Sends the PDU and waits for the matching response, resending on timeouts.
     */
    public synchronized SnmpPdu send(SnmpPdu pdu) throws IOException {
        // This method is synchronized, so only one blocking request per session is in flight at a
        // time. When _tries is zero or negative the loop never runs, nothing is sent, and
        // TimeoutException is thrown.
        SnmpPdu response = null;
        int requestID = pdu.getRequestID();
        outer:
        for (int i = 0; i < this._tries; i++) {
            // The PDU is not registered as pending here, because this method reads the response
            // itself.
            sendPdu(pdu, false);

            final long startMillis = System.currentTimeMillis();
            while (true) {
                try {
                    SnmpDataType readObj = null;
                    try {
                        readObj = receiveResponse(requestID);
                        if (_transportLayer.getType() == TCP) {
                            _transportLayer.close();
                        }
                    } catch (InterruptedIOException ioe) {
                        Logger.info("receive time out.");
                        continue outer;
                    }
                    // A null result means another read within the same try, with no resend.
                    if (readObj == null) {
                        continue;
                    }
                    if (readObj.getType() != -92) {
                        response = (SnmpPdu) readObj;
                    }

                    // A v1 trap read before any response is no answer: read again.
                    if (response == null) {
                        continue;
                    }
                    // The request ID of the received PDU must match that of the sent PDU.
                    if (requestID != response.getRequestID()) {
                        Logger.info("Request ID does NOT match. Go back to receive() again.");
                        Logger.info("Send PDU's request ID = " + requestID + ", received PDU's request ID = " + response.getRequestID());
                        continue;
                    }
                    return response;
                } catch (SnmpDecodingException e) {

                    // Error codes 1003 and 1004 clear the engine, so the next sendPdu call runs
                    // discovery again. Every decoding error goes back to reading within the same
                    // try.
                    int errorCode = e.getErrorCode();
                    if (errorCode == 1003
                            || errorCode == 1004) {
                        Logger.info("Reset current engine");
                        engine = null;
                    }
                    Logger.error(e);
                    continue;
                }
            }
        }
        if (response != null) {
            return response;
        }
        throw new TimeoutException("time out after retries");
    }

    /**
     * requestId is handed only to the SNMPv3 decoder. receiveObject passes -1.
     */
    private SnmpDataType receiveResponse(int requestId) throws IOException, SnmpDecodingException {
        TransportData data = new TransportData();
        this._transportLayer.receive(data);
        byte[] responseBytes = data.getData();
        int responseLength = data.getLength();
        SnmpDataType result = null;

        if (Logger.getLevelInt() == Logger.DEBUG) {
            Logger.debug("RECV data length = " + responseLength);
            Logger.hexDump(responseBytes);
        }
        if (snmpTarget.getVersion() != 3) {
            BerDecoder decoder = new BerDecoder(data);
            result = decoder.readPdu(false);
        } else {
            SnmpV3Message msg = SnmpV3Message
                    .decodePduMsg(requestId, responseBytes, responseLength, this);
            result = msg.getResultPdu();
            // A reply to an authenticating user that has no authentication parameters is flagged
            // as a security error.
            if ((result != null) && (usmUser != null) &&
                    ((usmUser.getSecurityLevel() > 0) &&
                            (msg.getAuthenticationParameters().length == 0))) {
                ((SnmpPdu) result).securityError = true;
            } else if (result != null && usmUser.getSecurityLevel() == 0) {
                // For a user at security level 0, a reply whose first binding is one of the
                // usmStats counters below is flagged as a security error.
                SnmpPdu pdu = (SnmpPdu) result;
                SnmpOID oid = pdu.getFirstVarBind().getName();
                if (oid.equals(AgentUsmStats.USM_STATS_UNKNOWN_USER_NAMES)) {
                    pdu.securityError = true;
                } else if (oid.equals(AgentUsmStats.USM_STATS_DECRYPTION_ERRORS)) {
                    pdu.securityError = true;
                } else if (oid.equals(AgentUsmStats.USM_STATS_WRONG_DIGESTS)) {
                    pdu.securityError = true;
                } else if (oid.equals(AgentUsmStats.USM_STATS_UNKNOWN_ENGINE_IDS)) {
                    pdu.securityError = true;
                } else if (oid.equals(AgentUsmStats.USM_STATS_NOT_IN_TIMEWINDOWS)) {
                    pdu.securityError = true;
                } else if (oid.equals(AgentUsmStats.USM_STATS_UNSUPPORTED_SEC_LEVELS)) {
                    pdu.securityError = true;
                }
            }
        }
        // The source address and port come from the configured target, and the destination comes
        // from the transport, not from the received packet.
        if (result != null && result instanceof SnmpPdu) {
            SnmpPdu pdu = (SnmpPdu) result;
            //set host address and port
            pdu.setSourceAddress(snmpTarget.getHost());
            pdu.setSourcePort(snmpTarget.getPort());
            pdu.setDestinationAddress(_transportLayer.getHostName());
            pdu.setDestinationPort(_transportLayer.getPort());
        }
        return result;
    }

    /**********************************************************************************************
     * Synchronous SNMP methods Start
     * ********************************************************************************************
     */
    /**
     * Sends SNMP GetRequest-PDU to the target and waits response. This method returns
     * complete PDU that was received.
     *
     * @param oidStr OID string to execute the GetRequest-PDU
     * @throws IOException if fails to send PDU to network
     */
    public SnmpPdu snmpGetRequest(String oidStr) throws IOException {
        return sendByName(-96, oidStr, true);
    }

    /**
     * Sends SNMP GetRequest-PDU to the target and waits response. This method returns
     * complete PDU that was received.
     *
     * @param oid OID object to execute the GetRequest-PDU
     * @throws IOException if fails to send PDU to network
     */
    public SnmpPdu snmpGetRequest(SnmpOID oid) throws IOException {
        return sendByOid(-96, oid, true);
    }

    /**
     * Sends SNMP GetRequest-PDU and waits for the response. All OIDs are put in a single GetRequest-PDU.
     *
     * @param oids array of OID strings
     * @throws IOException if PDU send fails
     */
    public SnmpPdu snmpGetRequest(String[] oids) throws IOException {
        return sendByNames(-96, oids, true);
    }

    /**
     * Sends SNMP GetRequest-PDU and waits for the response. All OIDs are put in a single GetRequest-PDU.
     *
     * @param oids array of SnmpOID objects
     * @throws IOException if PDU send fails
     */
    public SnmpPdu snmpGetRequest(SnmpOID[] oids) throws IOException {
        return sendByOids(-96, oids, true);
    }

    /**
     * Gets the start OID and then walks with GetNext requests until the end OID is reached
     * or no more variables are returned. Every response is passed to the listener.
     *
     * @param startOid first OID to retrieve
     * @param endOid   OID where the walk stops, or null to walk to the end
     * @param listener receives the response PDUs
     * @throws IOException if a request fails
     */
    public void snmpGetRequest(SnmpOID startOid, SnmpOID endOid, Listener listener) throws IOException {
        SnmpPdu pdu = snmpGetRequest(startOid);
        // The start OID's response goes to the listener only when its error status is 0. The walk
        // still continues from its first binding.
        if (pdu.getErrorStatus() == 0) {
            listener.handleMsg(this, pdu);
        }
        SnmpVarBind vb = pdu.getFirstVarBind();
        do {
            SnmpOID nextOid = vb.getName();
            // The check runs before the next request, so the PDU whose first OID reaches endOid
            // has already been delivered. With endOid null, the walk runs until a response reports
            // no more.
            if (endOid != null && nextOid.compareTo(endOid) >= 0) {
                return;
            }
            pdu = snmpGetNextRequest(nextOid);
            listener.handleMsg(this, pdu);
            if (!pdu.hasMore()) {
                return;
            }
            vb = pdu.getFirstVarBind();
        } while (true);
    }

    /**
     * Names are resolved without a MIB version, so the session's mibVersion does not affect the
     * walk, subtree, column and multi-name methods that use this.
     */
    static SnmpOID toOid(String oidStr) {
        return toOidWithContext(oidStr, null);
    }

    /**
     * Converts a numeric OID string or a MIB node name, resolved with the given MIB version, to an OID.
     */
    static SnmpOID toOidWithContext(String oidStr, String version) {
        // A string that starts with a digit, or with '.' followed by a digit, is taken as numeric:
        // "1.3.6" and ".1.3.6" are both numeric. Anything else is looked up as a MIB name. An
        // empty string or a lone "." throws StringIndexOutOfBoundsException.
        char first = oidStr.charAt(0);
        if (first >= '0' && first <= '9') {
            return new SnmpOID(oidStr);
        }
        if (first == '.' && Character.isDigit(oidStr.charAt(1))) {
            return new SnmpOID(oidStr);
        }
        SnmpOID oid = MibUtil.lookupOID(oidStr, version);
        // An unknown name throws IllegalArgumentException, so the result is never null.
        if (oid == null) {
            throw new IllegalArgumentException("Passed MIB node name can't be translated to numeric OID. Either the corresponding MIB is not loaded (call loadMib method to load) or OID name is not spelled correctly");
        }
        return oid;
    }

    static SnmpOID[] toOids(String[] oidStrs) {
        return toOidsWithContext(oidStrs, null);
    }

    static SnmpOID[] toOidsWithContext(String[] oidStrs, String version) {
        SnmpOID[] oids = new SnmpOID[oidStrs.length];
        for (int i = 0; i < oids.length; i++) {
            oids[i] = toOidWithContext(oidStrs[i], version);
        }
        return oids;
    }

    private SnmpPdu sendByName(int command, String oidStr, boolean waitForResponse) throws IOException {
        SnmpOID oid = toOidWithContext(oidStr, mibVersion);
        SnmpPdu pdu = new SnmpPdu();
        pdu.setOID(oid);
        pdu.setCommand(command);
        if (waitForResponse) {
            SnmpPdu response = send(pdu);
            if (command == -95) {
                SnmpVarBind vb = response.getFirstVarBind();
                // GetNext answered with the requested OID: nothing more to walk
                if (vb != null && vb.getName().equals(oid)) {
                    response.setHasMore(false);
                }
            }
            return response;
        }
        asyncSend(pdu);
        return null;
    }

    private SnmpPdu sendByOid(int command, SnmpOID oid, boolean waitForResponse) throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setCommand(command);
        pdu.setOID(oid);
        if (waitForResponse) {
            SnmpPdu response = send(pdu);
            if (command == -95) {
                SnmpVarBind vb = response.getFirstVarBind();
                // GetNext answered with the requested OID: nothing more to walk
                if (vb != null && vb.getName().equals(oid)) {
                    response.setHasMore(false);
                }
            }
            return response;
        }
        asyncSend(pdu);
        return null;
    }

    private SnmpPdu sendByNames(int command, String[] oidStrs, boolean waitForResponse) throws IOException {
        SnmpOID[] oids = new SnmpOID[oidStrs.length];
        for (int i = 0; i < oidStrs.length; i++) {
            // Unlike sendByName, these names are resolved without the session's mibVersion.
            oids[i] = toOid(oidStrs[i]);
        }
        SnmpPdu pdu = new SnmpPdu();
        pdu.setCommand(command);
        pdu.setOIDs(oids);
        if (waitForResponse) {
            SnmpPdu response = send(pdu);
            if (command == -95) {
                SnmpVarBind vb = response.getFirstVarBind();
                // GetNext answered with the requested OID: nothing more to walk
                if (vb != null && vb.getName().equals(oids[0])) {
                    response.setHasMore(false);
                }
            }
            return response;
        }
        asyncSend(pdu);
        return null;
    }

    private SnmpPdu sendByOids(int command, SnmpOID[] oids, boolean waitForResponse) throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setCommand(command);
        pdu.setOIDs(oids);
        if (waitForResponse) {
            SnmpPdu response = send(pdu);
            if (command == -95) {
                SnmpVarBind vb = response.getFirstVarBind();
                // GetNext answered with the requested OID: nothing more to walk
                if (vb != null && vb.getName().equals(oids[0])) {
                    response.setHasMore(false);
                }
            }
            return response;
        }
        asyncSend(pdu);
        return null;
    }

    /**
     * Sends SNMP GetNextRequest-PDU to the target and waits response.
     *
     * @param oidStr OID string to execute the GetNextRequest-PDU
     * @throws IOException if fails to send PDU to network
     */
    public SnmpPdu snmpGetNextRequest(String oidStr) throws IOException {
        return sendByName(-95, oidStr, true);
    }

    /**
     * Sends SNMP GetNextRequest-PDU to the target and waits response.
     *
     * @param oid OID object to execute the GetNextRequest-PDU
     * @throws IOException if fails to send PDU to network
     * @see #snmpGetNextRequest(String)
     */
    public SnmpPdu snmpGetNextRequest(SnmpOID oid) throws IOException {
        return sendByOid(-95, oid, true);
    }

    /**
     * Sends SNMP GetNextRequest-PDU and waits for the response. All OIDs are encoded in a single PDU.
     *
     * @param oids array of OID strings
     * @throws IOException if PDU send fails
     */
    public SnmpPdu snmpGetNextRequest(String[] oids) throws IOException {
        return sendByNames(-95, oids, true);
    }

    /**
     * Sends SNMP GetNextRequest-PDU and waits for the response. All OIDs are encoded in a single PDU.
     *
     * @param oids array of SnmpOIDs objects to be queried
     * @throws IOException if PDU send fails
     * @see #snmpGetNextRequest(String)
     * @see #snmpGetNextRequest(String[])
     */
    public SnmpPdu snmpGetNextRequest(SnmpOID[] oids) throws IOException {
        return sendByOids(-95, oids, true);
    }

    /**
     * Sets prepared SNMP variables to the target. Returns SNMP response PDU.
     * Check <code>ERROR_STATUS</code> PDU field for possible errors.
     *
     * @param pdu PDU that contains variable bindings to be set.
     * @throws IOException if PDU send fails
     */
    public SnmpPdu snmpSetRequest(SnmpPdu pdu) throws IOException {
        pdu.setCommand(-93);
        pdu.validate();
        return send(pdu);
    }

    /**
     * Sends GETBULK PDU and waits for the response.
     *
     * @param oids          array of OID strings.
     * @param nonRepeaters  specification according to RFC.
     * @param maxRepetition specification according to RFC.
     * @throws IOException if fails to send GETBULK PDU
     */
    public SnmpPdu snmpGetBulkRequest(String[] oids, int nonRepeaters, int maxRepetition)
            throws IOException {
        SnmpOID[] c_oids = toOidsWithContext(oids, mibVersion);
        SnmpPdu pdu = new SnmpPdu();
        pdu.setOIDs(c_oids);
        return bulkRequest(pdu, nonRepeaters, maxRepetition, true);
    }

    /**
     * Sends GETBULK PDU to the target and waits for response.
     *
     * @param oids          GetBulk-PDU variable bindings
     * @param nonRepeaters  number of non-repeating variable bindings
     * @param maxRepetition maximum number of repetitions
     * @throws IOException if send fails
     */
    public SnmpPdu snmpGetBulkRequest(SnmpOID[] oids, int nonRepeaters, int maxRepetition) throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setOIDs(oids);
        return bulkRequest(pdu, nonRepeaters, maxRepetition, true);
    }

    private SnmpPdu bulkRequest(SnmpPdu pdu, int nonRepeaters, int maxRepetition
            , boolean waitforresponse) throws IOException {
        // get bulk request, the version number should be at least 1.
        ensureMinVersion();
        pdu.setCommand(-91);
        pdu.setNonRepeaters(nonRepeaters);
        pdu.setMaxRepetitions(maxRepetition);
        if (waitforresponse) {
            return send(pdu);
        } else {
            asyncSend(pdu);
            return null;
        }
    }

    private void ensureMinVersion() {
        if (snmpTarget.getVersion() < 1) {
            snmpTarget.setVersion(1);
        }
    }

    /**
     * Walks on the subtree starting at <code>oidStr</code> and passes every
     * GetResponse-PDU to the listener.
     *
     * @see Listener
     * @param oidStr    OID to start walk
     * @param handleMsg notification for every response PDU
     */
    public void snmpWalk(String oidStr, Listener handleMsg) throws IOException {
        snmpWalk(toOid(oidStr), handleMsg);
    }

    /**
     * Walks on the subtree starting at <code>oid</code> and passes every
     * GetResponse-PDU to the listener.
     *
     * @see Listener
     * @param oid       subtree's root
     * @param handleMsg notification for every response PDU
     */
    public void snmpWalk(SnmpOID oid, Listener handleMsg) throws IOException {
        // There is no subtree bound here. The walk continues past the starting subtree until a
        // response reports no more.
        SnmpPdu pdu = snmpGetNextRequest(oid);
        handleMsg.handleMsg(this, pdu);
        if (!pdu.hasMore()) {
            return;
        }
        SnmpVarBind vb = pdu.getFirstVarBind();
        do {
            SnmpOID nextOid = vb.getName();
            pdu = snmpGetNextRequest(nextOid);
            handleMsg.handleMsg(this, pdu);
            if (!pdu.hasMore()) {
                break;
            }
            vb = pdu.getFirstVarBind();
        } while (true);
    }

    /**
     * Walks on the subtree starting at oidStr with GetBulk requests and passes every
     * response PDU to the listener.
     *
     * @param oidStr        OID string
     * @param handleMessage GetBulk responses go here
     * @see #snmpWalk(String, Listener)
     * @see #snmpWalk(SnmpOID, Listener)
     * @see Listener
     */
    public void snmpBulkWalk(String oidStr, Listener handleMessage) throws IOException {
        snmpBulkWalk(toOid(oidStr), handleMessage);
    }

    /**
     * Walks on the subtree starting at oid with GetBulk requests and passes every
     * response PDU to the listener.
     *
     * @see Listener
     * @see #snmpWalk(SnmpOID, Listener)
     * @param oid           OID
     * @param handleMessage GetBulk responses go here
     */
    public void snmpBulkWalk(SnmpOID oid, Listener handleMessage) throws IOException {
        SnmpOID[] oids = new SnmpOID[1];
        oids[0] = oid;
        // Each GetBulk uses 0 non-repeaters and 50 repetitions, and it continues from the last
        // binding of the previous response.
        SnmpPdu pdu = snmpGetBulkRequest(oids, 0, 50);
        handleMessage.handleMsg(this, pdu);
        if (!pdu.hasMore()) {
            return;
        }

        SnmpVarBind vb = pdu.getLastVarBind();
        do {
            SnmpOID[] nextOid = new SnmpOID[1];
            nextOid[0] = vb.getName();
            pdu = snmpGetBulkRequest(nextOid, 0, 50);
            handleMessage.handleMsg(this, pdu);
            if (!pdu.hasMore()) {
                break;
            }
            vb = pdu.getLastVarBind();
        } while (true);
    }

    /**
     * Gets a OID subtree. Walks until the OID leaves the original subtree
     * and then returns. Every response PDU is passed to the listener.
     *
     * @param start the root OID of the subtree
     * @param listener listener that receives the response PDUs
     */
    public void snmpGetSubtree(String start, Listener listener) throws IOException {
        snmpGetSubtree(toOid(start), listener);
    }

    /**
     * Walks on a subtree.
     *
     * @param start the root OID of the subtree
     * @see #snmpGetSubtree(String, Listener)
     * @see Listener
     */
    public void snmpGetSubtree(SnmpOID start, Listener listener) throws IOException {
        // If the first GetNext already lands outside the subtree or finds nothing more (an
        // endOfMibView), the listener still gets one PDU, empty and with hasMore false.
        SnmpPdu pdu = snmpGetNextRequest(start);
        SnmpVarBind vb = pdu.getFirstVarBind();
        boolean nextHasSubtree = vb.getName().startsWith(start);
        if (!nextHasSubtree || !pdu.hasMore()) {
            pdu.removeAllVarBinds();
            pdu.setHasMore(false);
        }
        listener.handleMsg(this, pdu);
        if (!pdu.hasMore()) {
            return;
        }

        do {
            SnmpOID nextOid = vb.getName();
            pdu = snmpGetNextRequest(nextOid);
            vb = pdu.getFirstVarBind();
            SnmpOID curOid = vb.getName();
            // If the agent returns the same OID it was asked for, the walk stops so it does not
            // loop forever.
            if (!curOid.equals(nextOid)) {
                nextHasSubtree = curOid.startsWith(start);
                if (!nextHasSubtree) {
                    pdu.setHasMore(false);
                    pdu.removeAllVarBinds();
                }
            } else {
                // OID is the same(broken agent)
                pdu.setHasMore(false);
                pdu.removeAllVarBinds();
            }
            listener.handleMsg(this, pdu);
        } while (pdu.hasMore());
    }

    /**
     * Walks on the subtree using GetBulk requests.
     *
     * @param oid      The root OID of the subtree
     * @param listener listener that is called after every response.
     * @throws IOException if requests fails
     * @see #snmpGetSubtree(String, Listener)
     * @see Listener
     */
    public void snmpBulkGetSubtree(String oid, Listener listener) throws IOException {
        snmpBulkGetSubtree(toOid(oid), listener);
    }

    /**
     * Walks subtree using BULK request and delivers result packages to passed
     * listener after each GetResponse-PDU.
     *
     * @param oid      OID root OID of subtree
     * @param listener GETBULK responses go here
     * @see #snmpGetSubtree(String, Listener)
     * @see #snmpBulkGetSubtree(String, Listener)
     * @see Listener
     */
    public void snmpBulkGetSubtree(SnmpOID oid, Listener listener) throws IOException {
        snmpBulkGetSubtree(oid, listener, -1);
    }

    /**
     * Walks a subtree starting from OID <code> oid </code> and calls specified
     * listener for every response <code> PDU </code>. A final PDU without more data
     * is passed when the walk ends.
     *
     * @param oid                     root OID of subtree
     * @param listener                GETBULK responses go here
     * @param nbOfRepetitionsPerBatch the number of repetitions/OID requested per packet; 50 if negative
     * @see Listener
     */
    public void snmpBulkGetSubtree(SnmpOID oid, Listener listener, int nbOfRepetitionsPerBatch) throws IOException {
        // A negative batch size becomes 50. Zero is passed on as it is.
        if (nbOfRepetitionsPerBatch < 0) {
            nbOfRepetitionsPerBatch = 50;
        }
        SnmpOID[] oids = new SnmpOID[1];
        oids[0] = oid;
        SnmpPdu pdu = snmpGetBulkRequest(oids, 0, nbOfRepetitionsPerBatch);
        BooleanHolder moreFlag = new BooleanHolder(true);
        pdu = trimToSubtree(oid, pdu, moreFlag);
        listener.handleMsg(this, pdu);

        // The walk ends when trimToSubtree clears the flag, at a binding outside the subtree or a
        // response that has no more. The listener then gets an extra empty PDU with hasMore false
        // as an end marker.
        if (!moreFlag.getValue()) {
            SnmpPdu endPdu = new SnmpPdu();
            endPdu.setHasMore(false);
            listener.handleMsg(this, endPdu);
            return;
        }
        // The next batch starts after the last binding of the trimmed response.
        SnmpVarBind vb = pdu.getLastVarBind();

        while (true) {
            oids = new SnmpOID[1];
            oids[0] = vb.getName();
            pdu = snmpGetBulkRequest(oids, 0, nbOfRepetitionsPerBatch);
            pdu = trimToSubtree(oid, pdu, moreFlag);
            listener.handleMsg(this, pdu);

            if (!moreFlag.getValue()) {
                SnmpPdu endPdu = new SnmpPdu();
                endPdu.setHasMore(false);
                listener.handleMsg(this, endPdu);
                return;
            }

            vb = pdu.getLastVarBind();
        }
    }

    /**
     * If the last variable binding is outside the subtree oid, or the packet has no more, clears
     * the more flag and removes all variable bindings from the first one outside the subtree or
     * holding an endOfMibView on.
     *
     * @return the passed packet
     */
    private SnmpPdu trimToSubtree(SnmpOID oid, SnmpPdu packet, BooleanHolder hasMore) {
        // Only the last binding is checked first. If it is inside the subtree and the packet has
        // more, the whole packet is kept and the flag is left as it was.
        boolean lastInSubtree = packet.getLastVarBind().getName().startsWith(oid);
        if (lastInSubtree && packet.hasMore()) {
            return packet;
        }
        hasMore.setValue(false);
        int i = 0;
        // Bindings are removed from the first one outside the subtree onward. Under 1.3.6.1.2.1.2,
        // the bindings ...2.2.1.1.1, ...2.2.1.1.2 and 1.3.6.1.2.1.3.1 keep the first two.
        while (i < packet.getVarBindCount()) {
            SnmpVarBind vb = packet.getVarBind(i);
            if (!vb.getName().startsWith(oid) || vb.getValue() instanceof EndOfMibView) {
                packet.removeAllVarBinds(i);
                return packet;
            }
            i++;
        }
        return packet;
    }

    /**
     * Really synchronous version of the <code>getSubtree</code>: returns array of variable bindings
     * rather than triggers listener with received pdu, like the version for <code>Listener</code> does.
     *
     * @param oidStr desired OID
     * @return array of variable bindings found
     * @throws IOException if snmpGetNextRequest method fails
     * @see #snmpGetNextRequest(String)
     * @see #snmpGetNextRequest(String[])
     * @see #snmpGetSubtree(String, Listener)
     */
    public SnmpVarBind[] snmpGetSubtree(String oidStr) throws IOException {
        SnmpOID oid = toOid(oidStr);
        return snmpGetSubtree(oid);
    }

    /**
     * Really synchronous version of the <code>getSubtree</code>: returns array of variable bindings
     * rather than triggers listener with received pdu, like the version for <code>Listener</code> does.
     *
     * @param oid desired OID
     * @return array of variable bindings found
     * @throws IOException if snmpGetNextRequest method fails
     * @see #snmpGetSubtree(String)
     * @see #snmpGetSubtree(SnmpOID, Listener)
     */
    public SnmpVarBind[] snmpGetSubtree(SnmpOID oid) throws IOException {
        SnmpVarBindList res = new SnmpVarBindList();
        SnmpPdu pdu = snmpGetNextRequest(oid);
        // If the first response reports no more, the result is an empty array.
        if (!pdu.hasMore()) {
            return new SnmpVarBind[0];
        }

        SnmpVarBind vb = pdu.getFirstVarBind();
        SnmpOID nextOid = vb.getName();
        if (!nextOid.startsWith(oid)) {
            pdu.setHasMore(false);
            return res.toArray();
        }
        res.add(pdu.getFirstVarBind());

        do {
            nextOid = vb.getName();
            pdu = snmpGetNextRequest(nextOid);
            if (!pdu.hasMore()) {
                break;
            }
            vb = pdu.getFirstVarBind();
            SnmpOID curOid = vb.getName();
            // Collecting stops at the first repeated OID or the first OID outside the subtree.
            // That binding is not added.
            if (!curOid.equals(nextOid) && curOid.startsWith(oid)) {
                res.add(pdu.getFirstVarBind());
            } else {
                // OID is the same(broken agent) or out of start
                pdu.setHasMore(false);
                break;
            }
        } while (true);
        return res.toArray();
    }

    /**
     * The plain oid string equivalent of the getTable method.
     *
     * @see #snmpGetTable(String)
     * @see #snmpGetTable(String, int)
     */
    public boolean snmpGetTable(String tableName, SnmpTableModel tableModel) throws IOException {
        return snmpGetTable(tableName, tableModel, -1);
    }

    /**
     * The plain oid string equivalent of getTable method.
     * Returns true if it could succesfully resolve table name
     *
     * @see #snmpGetTable(String, SnmpTableModel)
     * @see #snmpGetTable(String, int)
     */
    public boolean snmpGetTable(String tablename, SnmpTableModel tableModel, int batchSize) throws IOException {
        CTreeNode tableRootNode = null;
        // If OID is numeric, translate it first
        if (isNumericOid(tablename)) {
            tablename = translateTableName(tablename);
        }
        // Look up the table node in the MIB tree
        if (tablename.indexOf(".") >= 0) {
            // If table name is composed of multiple symbols with '.' break it
            int lastDotPos = tablename.lastIndexOf(".");
            String searchStr = tablename.substring(lastDotPos + 1);
            int prevDotPos = tablename.lastIndexOf(".", lastDotPos - 1);
            String parentMibOid = null;
            if (prevDotPos < 0) {
                parentMibOid = tablename.substring(0, lastDotPos);
            } else {
                parentMibOid = tablename.substring(prevDotPos + 1, lastDotPos);
            }
            tableRootNode = MibRegistry.searchIgnoreCase(searchStr, parentMibOid);
            tablename = searchStr; // tablename is used further to initialize tablemodel
        } else {
            tableRootNode = MibRegistry.lookupTableNode(tablename, mibVersion);
        }
        // If the name can't be resolved, the method returns false before the model is touched.
        if (tableRootNode == null) {
            return false;
        }

        tableModel._tableName = tablename;
        tableModel._tableOID = new SnmpOID(((MibTreeNode) tableRootNode).getOID());
        tableModel.batchSize = batchSize;
        // The first child of the table node is taken as the entry node, and that node's children
        // are the columns, so numberColumns is the entry's child count.
        CTreeNode currentNode = tableRootNode.getFirstChild();
        int numberColumns = currentNode.getChildNodeCount();
        MibTreeNode rootEntryFirstChild = (MibTreeNode) currentNode.getFirstChild();
        MibTreeNode currentChild = rootEntryFirstChild;
        // Column state per position: 0 means still walking, 2 means the column left its subtree in
        // the current round, and 1 means it is finished and the offsets below already account for
        // it. sumDeltas[j] maps column j to its slot in the packed oids2send and vbs arrays, so
        // the slot is j + sumDeltas[j]. With four columns, when column 1 finishes, columns 2 and 3
        // get -1 and move to slots 1 and 2.
        int[] isFinished = new int[numberColumns];
        int[] sumDeltas = new int[numberColumns];

        tableModel.session = this;
        int index = 0;
        while ((index < numberColumns) && (currentChild = (MibTreeNode) currentChild.getNextSibling()) != null) {
            index++;
        }
        // the send buffer starts with one slot per column
        index = numberColumns;
        SnmpOID[] oids2send = new SnmpOID[index];
        SnmpOID[] columns = new SnmpOID[numberColumns];
        int oid2sendLen = 0, finishedTraversals = 0;
        currentChild = rootEntryFirstChild;//first index
        // The first request asks for each column OID itself, so GetNext returns the first instance
        // of every column.
        for (int j = 0; j < numberColumns; j++) {
            if (isFinished[j] == 0) {
                oids2send[(j + sumDeltas[j])] = currentChild.getOID();
            }
            columns[j] = currentChild.getOID();
            tableModel.addColumnName(currentChild.getName().toString());
            tableModel.addColumnOid(currentChild.getOID().toString());
            tableModel.addColumnSyntax(currentChild.getSyntaxType());
            currentChild = (MibTreeNode) currentChild.getNextSibling();
            if (currentChild == null) {
                break;
            }
        }

        while (true) {
            SnmpVarBind[] vbs = null;
            SnmpPdu pdu = null;
            BooleanHolder hasMore = new BooleanHolder(true);
            // With a positive batchSize, the columns are polled in chunks. Otherwise all of them
            // go in one GetNext. Error status 1 falls back to chunks of 10, and any other positive
            // status ends the walk and still returns true.
            if (batchSize > 0) {
                vbs = getVarBindsBatched(oids2send, batchSize, hasMore);
            } else {
                pdu = snmpGetNextRequest(oids2send);

                int status = pdu.getErrorStatus();
                if (status <= 0) {
                    vbs = pdu.getVarBinds();
                } else if (status != 1) {
                    return true;
                } else {
                    // on error status 1, retry in batches of 10 OIDs
                    vbs = getVarBindsBatched(oids2send, 10, hasMore);
                    // Clearing pdu makes hasMore come from the batched calls instead of the failed
                    // PDU.
                    pdu = null;
                }
            }
            if (vbs == null) {
                return true;
            }
            if (vbs.length == 0) {
                return true;
            }
            if (pdu != null) {
                hasMore.setValue(pdu.hasMore());
            }
            // A response that reports no more ends the walk before its bindings are turned into a
            // row.
            if (!hasMore.getValue()) {
                return true;
            }
            // Both branches give numberColumns. Cells stay null for columns that are finished or
            // reset in this round.
            SnmpVarBind[] row = new SnmpVarBind[hasMore.getValue() ? numberColumns : numberColumns];
            index = 0;
            SnmpOID tableIndex = null;
            for (index = 0; index < numberColumns; index++) {
                if (isFinished[index] != 0) {
                    continue;
                }
                // Each active column's binding is read from its packed slot. A name outside the
                // column's subtree marks the column as state 2, and the column gets no cell from
                // then on.
                SnmpOID instance = vbs[index + sumDeltas[index]].getName();
                if (!instance.startsWith(columns[index])) {
                    // the column has left its subtree
                    isFinished[index] = 2;
                    finishedTraversals++;
                    continue;
                }
                // Keeps only the index part of the instance. For column 1.3.6.1.2.1.2.2.1.2
                // (length 10) and binding 1.3.6.1.2.1.2.2.1.2.5, the instance is 5.
                instance = instance.suboid(columns[index].getLength());
                if (tableIndex == null) {
                    tableIndex = instance;
                }
                // Rows are aligned on the smallest index seen in this round. A column that is
                // ahead gets its previously sent OID back and a null value, so it asks again from
                // the same place and stays out of this row. When a smaller index appears, every
                // earlier slot is reset the same way and that index becomes the row index. For
                // instances 1, 2, 1, the middle column is reset and the row holds columns 0 and 2
                // for index 1.
                int compareResult = instance.compareTo(tableIndex);
                if (compareResult > 0) {
                    vbs[index + sumDeltas[index]].setName(oids2send[index + sumDeltas[index]]);
                    vbs[index + sumDeltas[index]]._value = null;
                } else if (compareResult < 0) {
                    for (int k = 0; k < index + sumDeltas[index]; k++) {
                        vbs[k].setName(oids2send[k]);
                        vbs[k]._value = null;
                    }
                    tableIndex = instance;
                }
            }
            // The walk ends once every column has left its subtree.
            if (finishedTraversals >= numberColumns) {
                return true;
            }
            // The send buffer shrinks to the number of columns that are still active. Finished
            // columns are no longer requested.
            if (oids2send.length != numberColumns - finishedTraversals) {
                oids2send = new SnmpOID[numberColumns - finishedTraversals];
            }
            oid2sendLen = 0;
            for (index = 0; index < numberColumns; index++) {
                if (isFinished[index] != 0) {
                    continue;
                }
                // The next round continues from each active binding's name. A reset binding
                // repeats the OID it was sent with, so that column does not advance.
                SnmpOID nextOid = vbs[index + sumDeltas[index]].getName();
                oids2send[oid2sendLen++] = new SnmpOID(nextOid);
                // only bindings that still carry a value go into the row
                if (vbs[index + sumDeltas[index]]._value != null) {
                    row[index] = vbs[index + sumDeltas[index]];
                }
            }

            // shift the offsets of the following columns for every newly finished column
            for (int j = 0; j < numberColumns; j++) {
                if (isFinished[j] != 2) {
                    continue;
                }
                if (j != numberColumns - 1) {
                    for (int k = j + 1; k < numberColumns; k++) {
                        sumDeltas[k]--;
                    }
                }
                // Moving the state from 2 to 1 makes the offset shift happen only once for each
                // finished column.
                isFinished[j] = 1;
            }

            tableModel.addRow(row);
        }
    }

    /**
     * Returns the Snmp Table specified by its name or OID.
     *
     * @param tableName String name or OID of specified table
     * @return SnmpTableModel table data object
     * @throws IOException if snmpGetTable request failed
     * @see #snmpGetTable(String, int)
     * @see #snmpGetTableColumn(SnmpOID)
     */
    public SnmpTableModel snmpGetTable(String tableName) throws IOException {
        return snmpGetTable(tableName, -1);
    }

    /**
     * Returns the Snmp Table specified by its name or OID.
     *
     * @param tableName String name of specified table
     * @param batchSize number of OIDs polled in one packet
     * @return SnmpTableModel data table object, or null if the table can't be resolved
     * @throws IOException if underlying request fails
     * @see #snmpGetTable(String)
     * @see #snmpGetTableColumn(SnmpOID)
     */
    public SnmpTableModel snmpGetTable(String tableName, int batchSize) throws IOException {
        // If oid is numeric, translate it first
        if (isNumericOid(tableName)) {
            tableName = translateTableName(tableName);
        }

        SnmpTableModel resultTable = new SnmpTableModel(tableName);
        // Returns null when the table name can't be resolved in the MIB tree.
        if (!snmpGetTable(tableName, resultTable, batchSize)) {
            return null;
        }
        return resultTable;
    }

    /**
     * True only when every '.'-separated segment is digits, so "1.3.6" is true and "ifTable" is
     * false.
     */
    private boolean isNumericOid(String oidOrString) {
        // Check whether OID is numeric
        String[] numbers = StringSplitter.parse(oidOrString, '.');
        for (int i = 0; i < numbers.length; i++) {
            if (!DigitUtil.isDigit(numbers[i])) {
                return false;
            }
        }
        return true;
    }

    private String translateTableName(String oidOrString) {
        // Since method was called with OID, translate OID to table name and set it to tablename
        String tableName = MibUtil.translateOID(oidOrString, true);
        if (tableName == null) {
            throw new IllegalArgumentException("Passed OID can't be translated to table name");
        }
        return tableName;
    }

    private SnmpVarBind[] getVarBindsBatched(SnmpOID[] oids, int batchSize, BooleanHolder hasMore) throws IOException {
        int oidsLen = oids.length;
        // The batch size is clamped to the number of OIDs. An empty array gives a batch of 0,
        // sends nothing and returns an empty result.
        if (batchSize > oidsLen) {
            batchSize = oidsLen;
        }
        int offset = 0;
        int nOIDs2Poll = batchSize;
        boolean shouldContinue = false;

        SnmpPdu pdu = null;
        SnmpOID[] smallPollOids = new SnmpOID[nOIDs2Poll];
        SnmpVarBindList respVector = new SnmpVarBindList();

        // The full batches are sent first, then one short batch for the rest. With 25 OIDs and
        // batch 10, that is requests of 10, 10 and 5. With 20 OIDs it is just two requests,
        // because shouldContinue stays false.
        while ((oidsLen > offset) || ((oidsLen == offset) && shouldContinue)) {
            if (oidsLen - offset < nOIDs2Poll) {
                nOIDs2Poll = oidsLen - offset;
                smallPollOids = new SnmpOID[nOIDs2Poll];
                shouldContinue = true;
            }
            System.arraycopy(oids, offset, smallPollOids, 0, nOIDs2Poll);
            pdu = snmpGetNextRequest(smallPollOids);
            // hasMore ends up reflecting only the last request in the series.
            hasMore.setValue(pdu.hasMore());
            // Responses are concatenated in request order, so the result lines up slot for slot
            // with oids.
            respVector.add(pdu.getVarBinds());
            offset = offset + batchSize;
        }
        return respVector.toArray();
    }

    /**
     * Retrieves the table column with the given OID.
     */
    public SnmpVarBind[] snmpGetTableColumn(SnmpOID column) throws IOException {
        return snmpGetSubtree(column);
    }

    /**
     * Retrieves table column specified by its name.
     *
     * @param column OID or MIB name of the column
     * @return SnmpVarBind array object of the column values
     * @throws IOException if SnmpGetSubtree method fails
     * @see #snmpGetSubtree(String)
     */
    public SnmpVarBind[] snmpGetTableColumn(String column) throws IOException {
        // An unresolvable name throws IllegalArgumentException from toOid.
        SnmpOID oid = toOid(column);
        if (oid == null) {
            return null;
        }
        return snmpGetSubtree(oid);
    }

    /**
     * Sends an Inform PDU and waits for the response.
     *
     * @param requestId
     * @param enterprise
     * @param varBinds
     * @return response host's PDU
     * @throws IOException
     */
    public SnmpPdu snmpInformRequest(long requestId, SnmpOID enterprise, SnmpVarBind[] varBinds) throws IOException {
        // Like GetBulk, this raises the target to at least version 1 for good.
        ensureMinVersion();
        return send(new SnmpInform(requestId, enterprise, varBinds));
    }

    /*****************************************************************************/
    /*                     set methods                                           */
    /*****************************************************************************/

    public void setTarget(Target target) {
        this._target = target;
        // Only host and port are copied. The SnmpTarget keeps its version and communities, and a
        // failed reopen is logged but not thrown.
        snmpTarget.setHost(target.getHost());
        snmpTarget.setPort(target.getPort());
        try {

            reopen(target);
        } catch (IOException e) {
            Logger.error(e);

        }
    }

    /**
     * @param target the new target of this session
     */
    public void setTarget(SnmpTarget target) {
        this._target = target;
        this.snmpTarget = target;
        try {
            reopen(target);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    public void setTimeout(int timeout) throws SocketException {
        // Skipping an unchanged value avoids touching the transport again.
        if (timeout == this._timeout) {
            return;
        }
        super.setTimeout(timeout);
        _transportLayer.setTimeout(timeout);
    }

    static final byte[] emptyBytes = new byte[0];

    /**
     * Sets SNMPv3 session parameters with an empty context name and context engine ID.
     *
     * @param userName     USM user name
     * @param authProt     an authentication protocol
     * @param authPass     authentication password
     * @param privPass     private password.
     */
    public void setV3Params(String userName, String authProt,
                            String authPass, String privPass) {
        // The empty context name and empty engine ID mean the engine ID comes from the discovered
        // engine when each PDU is encoded.
        setV3Params(userName, authProt, authPass, privPass, "", emptyBytes);
    }

    /**
     * Sets SNMPv3 session parameters with an empty context name and context engine ID.
     *
     * @param userName     USM user name
     * @param authProt     an authentication protocol
     * @param authPass     authentication password
     * @param enPrivProt   an encryption protocol
     * @param privPass     private password.
     */
    public void setV3Params(String userName, String authProt,
                            String authPass, int enPrivProt, String privPass) {
        setV3Params(userName, authProt, authPass, enPrivProt, privPass, "", emptyBytes);
    }

    /**
     * Initializes USM level parameters that must be set before using SNMPv3.
     *
     * @param userName     USM user name
     * @param authProt     the name of authentication protocol
     * @param authPass     the authentication password
     * @param privPass     the privacy password
     * @param contextName  user's context string
     * @param contextEngine the context engine id
     */
    public void setV3Params(String userName, String authProt,
                            String authPass, String privPass, String contextName, byte[] contextEngine) {
        // 0 is passed as the encryption protocol.
        setV3Params(userName, authProt, authPass, 0, privPass, contextName, contextEngine);
    }

    /**
     * Initializes USM level parameters that must be set before using SNMPv3.
     * Resets the discovered engine and updates the <code>usmUser</code> instance.
     *
     * @param userName     USM user name
     * @param authProt     the name of authentication protocol
     * @param authPass     the authentication password
     * @param enPrivProt   the encryption protocol
     * @param privPass     the privacy password
     * @param contextName  user's context string
     * @param contextEngine the context engine id
     */

    public void setV3Params(String userName, String authProt,
                            String authPass, int enPrivProt, String privPass, String contextName,
                            byte[] contextEngine
    ) {
        CryptoUtil.initialize();
        // Clearing the engine makes the next SNMPv3 send run discovery with the new user.
        engine = null; // reset SNMPv3 engine
        // When a receiving thread exists, the transport is closed and reopened and the thread
        // reference is dropped. A reopen failure is only logged.
        if (_thread != null) {
            _transportLayer.close();
            _thread = null;

            // reopen the transport
            try {
                _transportLayer.open(snmpTarget.getHost(), snmpTarget.getPort());
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        this.contextName = contextName;
        this.contextEngineId = contextEngine;
        // The user starts with an empty engine ID. Discovery fills it in.
        usmUser = new UsmUser(userName, authProt,
                authPass, enPrivProt, privPass, new byte[0]);
    }

    /**
     * Initializes USM level parameters that must be set before using SNMPv3, using keys.
     * Resets the discovered engine and updates the <code>usmUser</code> instance.
     *
     * @param userName     USM user name
     * @param authProt     the name of authentication protocol
     * @param authKey      the authentication key
     * @param privKey      the privacy key
     * @param contextName  user's context string
     * @param contextEngine the context engine id
     */

    public void setV3Params(String userName, String authProt
            , byte[] authKey, byte[] privKey, String contextName, byte[] contextEngine) {
        CryptoUtil.initialize();
        engine = null; // reset SNMPv3 engine
        if (_thread != null) {
            _transportLayer.close();
            _thread = null;

            // reopen the transport
            try {
                _transportLayer.open(snmpTarget.getHost(), snmpTarget.getPort());
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        this.contextName = contextName;
        this.contextEngineId = contextEngine;
        // Same reset as the password variant, but the user is built from keys instead of
        // passwords.
        usmUser = new UsmUser(userName, authProt, authKey, privKey, new byte[0]);
    }

    private synchronized SnmpEngine discoverEngine() throws IOException {
        // The flag keeps sendPdu from starting a second discovery while this one is sending. The
        // finally block clears it even when a send throws.
        discovering = true;
        SnmpEngine discoveredEngine = new SnmpEngine(_target.getHost(), _target.getPort());
        // Discovery goes out with an empty engine ID, security level 0 and the user name
        // "initial". The original level and name are saved so they can be restored once the
        // engine is known, and in the finally block when discovery fails.
        byte originalSecLevel = usmUser.getSecurityLevel();
        String originalSecName = usmUser.getUserName();
        try {
            usmUser.setEngineID(new byte[0]);
            usmUser.setSecurityLevel((byte) 0);
            usmUser.setUserName("initial");
            // A placeholder engine for the target's host and port is registered before the
            // discovery request is sent.
            addEngine(discoveredEngine);

            // The request is an empty GetRequest with no bindings. Afterwards the session's engine
            // field is read, and it is added only when it is not null.
            send(new SnmpPdu(-96, null));
            discoveredEngine = engine;
            if (discoveredEngine != null) {
                addEngine(discoveredEngine);
            }
            usmUser.setSecurityLevel(originalSecLevel);
            usmUser.setUserName(originalSecName);
            usmUser.setEngineID(discoveredEngine.getEngineID());
            addUsmUser(usmUser);
            // An engine time of 0 with an authenticating user triggers a second request at level
            // 1, with time and boots set to 0. The engine read after that request replaces the
            // first one. The user's original level is restored in both paths.
            if (discoveredEngine.getEngineTime() == 0) {
                // Force discoveredEngine time sync
                if (originalSecLevel > 0) {
                    usmUser.setSecurityLevel((byte) 1);
                    discoveredEngine.setEngineTime(0);
                    discoveredEngine.setEngineBoots(0);
                    send(new SnmpPdu(-96, null));
                    discoveredEngine = engine;
                    addEngine(discoveredEngine);
                }
                usmUser.setSecurityLevel(originalSecLevel);
            }
        } finally {
            discovering = false;
            usmUser.setSecurityLevel(originalSecLevel);
            usmUser.setUserName(originalSecName);
        }
        return discoveredEngine;
    }

    /**
     * Returns the SNMP version of the target.
     */
    public int getVersion() {
        return snmpTarget.getVersion();
    }

    /**
     * Set SNMP version number for sending requests.
     */
    public void setVersion(int version) {
        snmpTarget.setVersion(version);
    }

    public void close() {
        if (closed) {
            return;
        }
        super.close();
    }

    /**
     * Returns the target host.
     */
    public Target getTarget() {
        return super.getTarget();
    }

    /**
     * Sets whether the JCE is used for encryption and decryption.
     */
    public static void setToUseJCE(boolean bool) {
        CryptoUtil.setToUseJCE(bool);
    }

}
