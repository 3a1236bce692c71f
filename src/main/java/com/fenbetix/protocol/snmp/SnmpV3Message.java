/*
 * Builds and parses SNMPv3 messages under security model 3. On send, encodeForTarget and
 * encodeForEngine take the engine's ID, boots and time and pass them to encodeMessage. It
 * BER-encodes the PDU as the payload, encrypts it for levels above 1, and fills the header and
 * security parameters. It signs the encoding and stores the final bytes in result. On receive,
 * decodePduMsg parses the outer message, picks a user according to msgType, checks the digest and
 * the time window, decrypts, and decodes the scoped PDU. The payload and securityParams fields are
 * overwritten step by step along both paths, so the order of steps matters.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.ArrayUtil;
import com.fenbetix.util.DigitUtil;
import com.fenbetix.util.Logger;

import java.io.Serializable;
import java.net.InetAddress;

class SnmpV3Message implements Serializable {
    int version = 3;
    MessageHeader header = new MessageHeader();
    SecurityParameters securityParams = new SecurityParameters();
    /**
     * The PDU to send. It is null on messages built by parseMessage.
     */
    SnmpPdu pdu;
    /**
     * The decoded content of a received message, set at the end of decodePduMsg.
     */
    SnmpDataType scopedPdu = null;
    /**
     * The bytes that follow the security parameters. They hold either the plain scoped PDU or an
     * OCTET STRING of ciphertext. decryptPayload replaces them with plaintext.
     */
    byte[] payload;
    int payloadLength; 
    /**
     * The complete encoded message produced by encodeMessage.
     */
    byte[] result; 
	UsmUser usmUser;

    /**
     * The msgID starts as the PDU's request ID. A null PDU, as used when parsing, leaves the
     * header at its defaults.
     */
    public SnmpV3Message(SnmpPdu thePdu) {
        this.pdu = thePdu;
        if (thePdu == null)
            return;
        header.msgID = thePdu.getRequestID();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("header:\n").append(header).append("\n").append("secParams:\n").append(securityParams);
        return sb.toString();
    }

    /**
     * Wraps the version, header, security parameters and the already encoded payload in one
     * sequence. The finally clause closes the block even when a part fails to encode. The return
     * value is the total length, not the payload length.
     */
    public int encode(BerEncoder encoding) throws SnmpEncodingException
    {
        encoding.beginSequence();
        try
        {
            encoding.encodeIntegerValue(version);
            header.encode(encoding);
            securityParams.encode(encoding);
            
            encoding.writeRawBytes(payload, payloadLength);
        }
        finally
        {
            encoding.endBlock();
        }
        return encoding.getEncodedLength();
    }

    int encodeForTarget(SnmpTarget snmpTarget, SnmpContext session, UsmUser user) throws SnmpEncodingException
    {
        // Encoding needs a known engine for the target, so an unknown target fails before any
        // bytes are built.
        SnmpEngine engine = session.lookupEngine(snmpTarget);
        if (engine == null)
            throw new SnmpEncodingException("Unknown engine id");
        return encodeForEngine(engine, session, user);
    }

    int encodeForEngine(SnmpEngine engine, SnmpContext session, UsmUser user) throws SnmpEncodingException
    {
    	
        return encodeWithEngineClock(engine.getEngineID(), engine.getEngineTime(),
                                     engine.getEngineBoots(), session, user);
    }


    /**
     * Encoding a packet with given engineID and engineTime and engineBoots
     */
    int encodeWithEngineClock(byte[] engineID, int engineTime,
                              int engineBoots, SnmpContext context,
                              UsmUser user) throws SnmpEncodingException
    {
        // The security level comes from the user and the msgID comes from the PDU's request ID,
        // with no trimming.
        return encodeMessage(engineID, engineTime,
                             engineBoots,
                             context, user, user.getSecurityLevel(),
                             pdu.getRequestID(),
                             false);
        
        
    }

    int encodeMessage(byte[] engineID, int engineTime,
                      int engineBoots, SnmpContext context,
                      UsmUser user, byte securityLevel,
                      int msgID, boolean trim) throws SnmpEncodingException
    {


        BerEncoder enc = new BerEncoder();
        // The PDU is encoded on its own first. These bytes become the payload, or the plaintext
        // that is encrypted below.
        enc.encodeMessageWithFlag(pdu, 3, null, null,
                     trim);
        payload = enc.getEncoded();
        payloadLength = enc.getEncodedLength();

        // authPriv: the scoped PDU is sent encrypted
        if (securityLevel > 1)
        {
            // A fresh 8-byte array is handed to the encrypt call and is then sent as the privacy
            // parameters.
            securityParams.privParams = new byte[8];
            byte[] encrypted = null;
            // Protocol 0 encrypts with the key and privParams only. Any other protocol also passes
            // engineBoots and engineTime.
            if (user.getPrivProtocol() == 0)
            {
                encrypted = CryptoUtil.encrypt(enc.getEncoded(),
                                               enc.getEncodedLength(), user.
                                               getPrivKey(),
                                               securityParams.privParams);
               
            }
            else
                encrypted = CryptoUtil.encrypt(enc.getEncoded(),
                                               enc.getEncodedLength(), user.
                                               getPrivKey(),
                                               securityParams.privParams, engineBoots,
                                               engineTime);
            // The ciphertext is wrapped in an OCTET STRING, and that wrapped form is the payload.
            // decryptPayload expects exactly this layout.
            enc = new BerEncoder();
            enc.encodeOctets(encrypted);
            payload = enc.getEncoded();
            payloadLength = enc.getEncodedLength();

        }
        else
            securityParams.privParams = new byte[0];


        securityParams.userName = user.getUserName();

        // The flags byte carries the security level. Engine time, boots and authentication
        // parameters are filled in only when it is above 0.
        header.flags = securityLevel;

        securityParams.engineID = engineID;
        // At level 0, engineTime and engineBoots are left as they already were in securityParams.
        if (header.flags > 0)
        {
            securityParams.engineTime = engineTime;
            securityParams.engineBoots = engineBoots;
        }

        //set header
        header.msgID = msgID;
        // The advertised maximum message size is fixed at 16384.
        header.maxSize = 16384;
        // isReportablePdu sets the reportable flag from the PDU's command tag.
        header.reportable = isReportablePdu(pdu.getCommand());
        header.securityModel = 3;

        if (header.flags <= 0)
        {
            securityParams.authParams = new byte[0];
        }
        else
        {
            // Twelve zero bytes hold the place of the digest. The message is encoded once with
            // this zeroed field and the digest is computed over that encoding, which is the same
            // layout verifyDigest rebuilds on receipt. Only the first 12 digest bytes are copied
            // in.
            securityParams.authParams = new byte[12];

            enc = new BerEncoder();
            encode(enc);
            

            byte[] digest = null;
            try
            {
            	digest = CryptoUtil.computeDigest(user.getAuthProtocol(),
            			enc.getEncoded(), enc.getEncodedLength(), user.getAuthKey());
            }
            catch(Exception e)
            {
            	Logger.error(e);
            	// Any digest failure is logged and surfaced as an encoding error.
            	throw new SnmpEncodingException("Can't generate message digest.");
            }
            System.arraycopy(digest, 0, securityParams.authParams, 0, 12);


        }
        // The message is encoded again so that result carries the real authentication parameters.
        // At level 0 this is the only full encoding.
        enc = new BerEncoder();
        encode(enc);
        result = enc.getEncoded();
        return enc.getEncodedLength();
    }

    // Response, Trap, SNMPv2-Trap and Report PDUs are not reportable
    static boolean isReportablePdu(int tag)
    {
        return tag != -88
                && tag != -92
                && tag != -89
                && tag != -94;
    }

    public String getUserName()
    {
        return securityParams.userName;
    }

    public byte[] getAuthenticationParameters()
    {
        return securityParams.authParams;
    }

    public String getContextName()
    {
        // The cast throws ClassCastException if the scoped PDU is another SnmpDataType. Before
        // decoding, scopedPdu is null.
        return ( (SnmpPdu) scopedPdu).getContextName();
    }

    public byte getSecurityLevel()
    {
        return header.flags;
    }

    public int getMsgID()
    {
        return header.msgID;
    }

    public byte[] getEngineID()
    {
        return securityParams.engineID;
    }

    public int getEngineTime()
    {
        return securityParams.engineTime;
    }

    public int getEngineBoots()
    {
        return securityParams.engineBoots;
    }

    public byte[] getResult()
    {
        return result;
    }

    public SnmpDataType getResultPdu()
    {
        // Decoded PDUs are marked as version 3 before they are handed out.
        if (scopedPdu instanceof SnmpPdu)
            ( (SnmpPdu) scopedPdu).setVersion(3);
        return scopedPdu;
    }

    public static SnmpV3Message decodePduMsg(int seqNo, byte[] msgBytes, int size,
                                      SnmpContext context) throws SnmpDecodingException
    {
        // This overload uses msgType 0 and no engine ID.
        return decodePduMsg(seqNo, msgBytes, size, context, 0, null);
    }

    public static SnmpV3Message decodePduMsg(int seqNo, byte[] msgBytes,
                                      int size,
                                      SnmpContext context,
                                      int msgType,
                                      byte[] engineID) throws SnmpDecodingException
    {
        // This overload passes no local address.
        return decodePduMsg(seqNo, msgBytes, size, context, msgType, engineID, null);
    }


    public static SnmpV3Message decodePduMsg(int seqNo, byte[] msgBytes,
                                      int size,
                                      SnmpContext context,
                                      int msgType,
                                      byte[] engineID,
									  InetAddress localAddr) throws SnmpDecodingException
    {
        // The outer fields are parsed without checking any security. The payload may still be
        // encrypted here.
        SnmpV3Message v3Msg = parseMessage(msgBytes, size);
        // Only security model 3 is accepted. Anything else fails with code 1005.
        if (v3Msg.header.securityModel != 3)
            throw new SnmpDecodingException("Unknown security model",
                                            1005);

        SecurityParameters secParams = v3Msg.securityParams;
        UsmUser user = null;

        // Type 0 handles replies on a session. Types 1 and 2 look up users by engine ID, and type
        // 2 also uses the local address.
        if (msgType == 0)
        {
            SnmpSession session = (SnmpSession) context;
            SnmpEngine engine;
            if (!context.discovering)
            {
                // Without discovery, a reply must match a pending request or the given seqNo. A
                // non-matching message is returned undecoded, with a null user and no scoped PDU.
                if (seqNo < 0)
                {
                    // with a negative seqNo only answers to pending requests are processed
                    if (session.pendingPdus.get(v3Msg.header.msgID) == null)
                        return v3Msg;
                }
                else if (seqNo != v3Msg.header.msgID)
                {
                    return v3Msg;    //not response to our sent out request, so ignore it!
                }

                // The engine and user are resolved from the engine ID in the received security
                // parameters. Either lookup failing ends decoding with 1004 or 1001.
                engine = context.lookupEngine(secParams.engineID);
                if (engine == null)
                    throw new
                            SnmpDecodingException("Unknown engine id",
                                                  1004);

                user = context.findUsmUser(secParams.userName,
                                     engine.getEngineID());
                if (user == null)
                    throw new
                            SnmpDecodingException("Unknown user:" +
                                                  secParams.userName,
                                                  1001);
            }
            else
            {
                // During discovery, the engine is built from the received ID, boots and time plus
                // the target's host and port. It is stored on the session, and the session's own
                // user is used.
                engine = new SnmpEngine(secParams.engineID, secParams.engineBoots,
                                        secParams.engineTime, session.snmpTarget.getHost(),
                                        session.snmpTarget.getPort());
                session.engine = engine;
                user = session.usmUser;
            }

            // A message may not claim a higher level than the user is configured for. The error
            // text reports which passwords are missing.
            if (v3Msg.header.flags > user.getSecurityLevel())
            {
                // a mismatch is tolerated while discovering
                if (!context.discovering)
                    throw new
                        SnmpDecodingException("Security levels don't match." +
                                              " recved securityLevel:" +
                                              v3Msg.header.flags + "; user's securityLevel:" +
                                              user.getSecurityLevel() + "; authpasswords empty:" + (user.getAuthPassword() == null) + "; privPassword empty:" + (user.getPrivPassword() == null),
                                              1007);
            }

            // Authenticated messages must carry a valid digest before the engine clock is trusted
            // or updated.
            if (v3Msg.header.flags > 0)
            {
                if (!verifyDigest(v3Msg, user, msgBytes, size)) 
                {
                    throw new SnmpSecurityException("Authentication failed.",
                                                    1002);
                }
                // The local boots and time are captured before the engine is updated, so the
                // window check below compares against the state before this message.
                int localEngineBoots = engine.getEngineBoots();
                int localEngineTime = engine.getEngineTime();
                

                // The clock moves forward only for a higher boots value, or for the same boots
                // with a time later than the last received one.
                if (secParams.engineBoots > localEngineBoots)
                {
                    engine.setEngineBoots(secParams.engineBoots);
                    engine.setEngineTime(secParams.engineTime);
                }
                else if (secParams.engineBoots == localEngineBoots)
                {
                    if (secParams.engineTime > engine.getLatestReceivedEngineTime())
                    {
                        engine.setEngineBoots(secParams.engineBoots);
                        engine.setEngineTime(secParams.engineTime);
                    }
                }

                // a message newer than the local estimate is in time; only an older one can be late
                int timeDiff = localEngineTime - secParams.engineTime;

                // local engineBoots at Integer.MAX_VALUE never passes the time window check
                boolean inTimeWindow = localEngineBoots != Integer.MAX_VALUE;

                // A lower boots value than the local one is always out of the window.
                if (inTimeWindow && (secParams.engineBoots < localEngineBoots))
                {
                   inTimeWindow = false;
                }

                if (inTimeWindow && (secParams.engineBoots == localEngineBoots))
                {
                    // With equal boots, a message more than 150 behind the local time is rejected.
                    // For example, local 1000 and received 840 gives a difference of 160, which is
                    // out of the window. Received 1200 gives -200, which is in.
                    if (timeDiff > 150)
                    {
                    	inTimeWindow = false;
                    }
                }

                
                // During discovery, an out-of-window message is still accepted so that the clock
                // can be learned.
                if (!inTimeWindow && !context.discovering)
                {
                   
                    throw new
                            SnmpDecodingException(
                                    "Out of time windows. Out of sync with the authoritative engine.",
                                    1003);
                }
            }
        }
        else if (msgType == 1)
        {
            // For type 1, an unknown user passes this branch and is rejected after it. The digest
            // is checked when the user's own level, not the message flags, is above 0.
            if (secParams.engineID != null
           && secParams.engineID.length > 0)
            {
                user = context.findUsmUser(secParams.userName, engineID);
                if (user != null)
                {
                    if (user.getSecurityLevel() > 0)
                    {
                        if (!verifyDigest(v3Msg, user, msgBytes, size))
                        {
                              throw new
                                    SnmpSecurityException("Authentication failed.",
                                1002);
                        }
                    }
                }
            }
        }
        else if (msgType == 2)
        {
            // For type 2, the user is looked up with the caller's engine ID when the IDs match,
            // and otherwise with the received one. Both cases pass the local address.
            if (secParams.engineID != null
           && secParams.engineID.length > 0)
            {

                if (ArrayUtil.compareArray(secParams.engineID, engineID))
                    user = context.lookupUsmUser(secParams.userName,
                                                 engineID, localAddr);
                else
                {
                    context.lookupEngine(secParams.engineID);
                    user = context.lookupUsmUser(secParams.userName,
                                                 secParams.engineID, localAddr);
                }

                if (user == null)
                    throw new
                            SnmpDecodingException("Unknown user:" +
                                                  secParams.userName,
                                                  1001);
                // For type 2, the level and digest checks mirror the reply path but have no
                // time-window check.
                if (v3Msg.header.flags > user.getSecurityLevel())
                    throw new
                            SnmpDecodingException("Security levels don't match.",
                                                  1007);
                if (v3Msg.header.flags > 0)
                {
                    if (!verifyDigest(v3Msg, user, msgBytes, size))
                     throw new
                                SnmpSecurityException("Authentication failed.",
                            1002);
                }
            }
        }

        // A message with an engine ID but no resolved user fails with 1001. With an empty engine
        // ID, decoding continues without a user.
        if (user == null
       && secParams.engineID.length > 0)
            throw new
            SnmpSecurityException("Unknown user or engineID. UserName=" +
                                  secParams.userName + ", engineID=" +
                                  DigitUtil.byteToString(secParams.engineID),
            1001);

		// only authPriv messages are decrypted
        boolean decrypted = false;

        if (user != null && v3Msg.header.flags > 1) 
        {
			Logger.debug("usmuser:" + user.details);
            // An authPriv message needs a privacy key, and without one it fails with 1006.
            if (user.getPrivKey() != null)
            {
                decrypted = true;
                // Decryption uses the sender's boots and time from the message, not the local
                // engine's.
                decryptPayload(v3Msg, user.getPrivKey(), secParams.engineBoots, secParams.engineTime, user.getPrivProtocol());
            }
            else
            {
                throw new SnmpSecurityException("No privacy key to decrypt authPriv packet",
                                                1006);
            }

        }

        if (user != null)
        {
            SnmpDataType pdu;
			try {
				// A wrong key still produces bytes, but bytes that do not decode. For that reason,
				// a failure after decryption is reported as a security error with 1006.
				pdu = decodeScopedPdu(v3Msg);
			}
			catch (SnmpDecodingException e) 
			{
					// a decoding error of data that was not decrypted is passed on as it is
					if(!decrypted)
					{
						throw e;
					}
				Logger.error(e);
				throw new SnmpSecurityException("Decrytion failed. Probably user name or password are not correct or encryption algorithm doesn't match.",
													1006);
				
			}
            v3Msg.scopedPdu = pdu;
        }
        else
        {
            // Without a user, the message gets an empty PDU and its level is reset to 0, so
            // getSecurityLevel reports no security.
            v3Msg.scopedPdu = new SnmpPdu();
            v3Msg.header.flags = 0;
        }

        // Only replies, msgType 0, get the msgID copied into the PDU's request ID, which is how
        // they are matched to requests.
        if (msgType != 0)
        {
            v3Msg.usmUser = user;
            return v3Msg;
        }
        if (v3Msg.scopedPdu instanceof SnmpPdu)
            ((SnmpPdu) v3Msg.scopedPdu).setRequestID(v3Msg.header.msgID);
        v3Msg.usmUser = user;

        return v3Msg;
    }

    static SnmpDataType decodeScopedPdu(SnmpV3Message v3Msg) throws
            SnmpDecodingException
    {
        // The plaintext payload is a sequence of context engine ID, context name and PDU, read in
        // that order.
        BerDecoder dec = new BerDecoder(v3Msg.payload, v3Msg.payload.length);
        dec.readHeaderLength();
        byte[] engineID = dec.readOctets();
        byte[] contextName = dec.readOctets();
        SnmpDataType pdu = dec.readPdu(true);
        if (pdu instanceof SnmpPdu)
        {
            ( (SnmpPdu) pdu).setContextEngineID(engineID);
            ( (SnmpPdu) pdu).setContextName(DigitUtil.byteToString(contextName));
        }

        return pdu;
    }

    static void decryptPayload(SnmpV3Message v3Msg, byte[] privKey, int engineBoot,
                               int engineTime, int privProtocol) throws
            SnmpDecodingException
    {
        byte[] encryptionParams = v3Msg.securityParams.privParams;
        BerDecoder dec = new BerDecoder(v3Msg.payload, v3Msg.payload.length);
        // The encrypted payload must be a single OCTET STRING, as written by encodeMessage.
        byte[] crypted = dec.readOctets();
        byte[] data = null;
        // Protocol 0 ciphertext must be a whole number of 8-byte blocks. For example, 44 bytes
        // fails with 1006 and 48 bytes is accepted.
        if (privProtocol == 0 && (crypted.length % 8) != 0)
        {
            throw new SnmpSecurityException("Invalid encrypted data.",
                                            1006);
        }

        if (privProtocol == 0)
            data = CryptoUtil.decrypt(crypted, crypted.length, privKey,
                                      encryptionParams);
        else
            data = CryptoUtil.
                    decryptWithOffsets(crypted, crypted.length,
                                       privKey, encryptionParams,
                                       engineBoot, engineTime);
        v3Msg.payload = data;

    }

    static boolean verifyDigest(SnmpV3Message v3Msg, UsmUser user,
                                byte[] rawMessage,
                                int length) throws SnmpDecodingException
    {
        byte[] authParams = v3Msg.securityParams.authParams;
        // Only 12-byte authentication parameters are accepted, matching what encodeMessage writes.
        if (authParams.length != 12)
            throw new SnmpSecurityException("Message digest length is invalid:"
                                            + authParams.length);

		byte[] digest = null;
		try 
		{
			// the digest is computed over the message with zeroed authentication parameters
			byte[] buffer = new byte[length];
			System.arraycopy(rawMessage, 0, buffer, 0, length);
			// secParams.offset points at the authParams TLV inside the raw message, and +2 skips
			// its tag and one-byte length. For example, an offset of 40 zeroes bytes 42 through
			// 53.
			int offset = v3Msg.securityParams.offset + 2;
			for (int i = offset;
				 i  < offset
				 + v3Msg.securityParams.authParams.length; i++) {
				buffer[i] = 0;
			}

			digest = CryptoUtil.computeDigest(user.getAuthProtocol(), buffer, length, user.getAuthKey());
		}
		catch(Exception e)
		{
			Logger.error(e);
			throw new SnmpDecodingException("Can't generate message digest.");
		}
		// Only the first 12 bytes of the computed digest are compared.
		return ArrayUtil.compareArray(digest, 0, 12,
								   authParams, 0, 12);
    }

    static SnmpV3Message parseMessage(byte[] msgBytes, int size) throws
            SnmpDecodingException
    {
        SnmpV3Message v3Message = new SnmpV3Message(null);
        BerDecoder dec = new BerDecoder(msgBytes, size);
        dec.readHeaderLength();
        v3Message.version = dec.readInt();
        v3Message.header = parseHeader(dec);
        v3Message.securityParams = parseSecurityParams(dec);
        // payloadLength is the number of bytes consumed after the security parameters.
        int position = dec.offset;
        v3Message.payload = dec.readRemainingBytes();
        v3Message.payloadLength = dec.offset - position;
        return v3Message;
    }

    static SecurityParameters parseSecurityParams(BerDecoder dec) throws
            SnmpDecodingException
    {
        // The security parameters arrive as an OCTET STRING wrapping a sequence, so a second
        // decoder reads inside it.
        byte[] buffer = dec.readOctets();
        BerDecoder dv = new BerDecoder(buffer, buffer.length);
        dv.readHeaderLength();
        SecurityParameters secParams = new SecurityParameters();
        secParams.engineID = dv.readOctets();
        secParams.engineBoots = dv.readInt();
        secParams.engineTime = dv.readInt();
        secParams.userName = DigitUtil.newString(dv.readOctets());
        int position = dv.offset;
        // The result is the absolute index of authParams in the whole message. After the read,
        // dec.offset minus buffer.length is where the buffer starts. For example, with dec.offset
        // 100 and a 60-byte buffer the buffer starts at 40, so a position of 30 gives 70.
        secParams.offset = position + dec.offset - buffer.length;
        secParams.authParams = dv.readOctets();
        secParams.privParams = dv.readOctets();
        return secParams;
    }

    static MessageHeader parseHeader(BerDecoder dec) throws
            SnmpDecodingException
    {
        MessageHeader header = new MessageHeader();
        dec.readHeaderLength();
        header.msgID = dec.readInt();
        header.maxSize = dec.readInt();
        byte[] flags = dec.readOctets();
        // The flags octet string must be exactly one byte long.
        if (flags.length != 1) throw new SnmpDecodingException("Invalid msgFlag");
        // The low two bits give the security level and bit value 4 gives reportable. For example,
        // 0x05 gives level 1 and reportable true.
        header.flags = (byte) (flags[0] & 3);
        header.reportable = ( (flags[0] & 4) != 0);

        header.securityModel = dec.readInt();
        return header;
    }
}
