package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.TransportData;
import com.fenbetix.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * This class is used for sending a trap PDU synchronously (blocking).
 * <br>
 * Sending SNMPv3 and SNMPv2c traps through this class. For information on
 * parameters for SNMPv3, please reference USM (user based security model)
 * @see com.fenbetix.protocol.snmp.SnmpV1Trap
 * @see com.fenbetix.protocol.snmp.SnmpTrap
 * @see com.fenbetix.protocol.snmp.SnmpContext
 */
public class SnmpTrapSender {
	/**
	 * All sender state is static and shared by every caller. Only addV3Params and setSnmpEngine
	 * synchronize on the class.
	 */
	static SnmpContext usmManager = new SnmpContext();
	static Hashtable usersByAddress = new Hashtable();// addressKey -> UsmUser
	static SnmpEngine engine;
	static DatagramSocket socket;
	
	static{
		try{
			socket = new DatagramSocket();
		}catch(Exception e){
		}
	}
	
	//prevent instantiation
	private SnmpTrapSender(){		
	}
	/**
	 * Send the trap in a blocking manner. There is no response for the trap.
	 * @param targetHost Target host to receive the trap.
	 * @param targetPort Target port to receive the trap, normally this should be 162.
	 * @param trap V2 trap to be sent.
	 * @param usv3 If a V3 trap is to be sent.
	 */
	public static void sendTrap(String targetHost, int targetPort, SnmpTrap trap, boolean usv3)
	throws SnmpEncodingException, UnknownHostException{
		// Community strings are case-sensitive, so this default is not the same as "public".
		sendTrap(targetHost, targetPort, trap, usv3, "PUBLIC");
	}
	
	/**
	 * Sends a snmp v2c or v3 trap.
	 * @param targetHost target host name or ip address 
	 * @param targetPort target port
	 * @param trap the snmp trap 
	 * @param usv3 does it use snmp v3
	 * @param community community string
	 * @throws SnmpEncodingException encoding error
	 * @throws UnknownHostException
	 */
	public static void sendTrap(String targetHost, int targetPort, SnmpTrap trap, boolean usv3, String community) 
	throws SnmpEncodingException, UnknownHostException{
		sendTrap(targetHost, targetPort, trap, usv3, community, socket);
	}

	/**
	 * Sends a snmp v2c or v3 trap.
	 * @param targetHost target host name or ip address 
	 * @param targetPort target port
	 * @param trap the snmp trap 
	 * @param usv3 does it use snmp v3
	 * @param community community string
	 * @param sock the DatagramSocket instance used to send trap
	 * @throws SnmpEncodingException encoding error
	 * @throws UnknownHostException
	 */
	public static void sendTrap(String targetHost, int targetPort, SnmpTrap trap, boolean usv3, String community, DatagramSocket sock) 
	throws SnmpEncodingException, UnknownHostException
	{
		// A null socket argument falls back to the shared class socket.
		if(SnmpEncodingException.controlFlag==0){
			if (sock == null) {
				sock = socket;
			}
		}
		
		UsmUser user = null;
		if(SnmpEncodingException.controlFlag==0){
			if (usv3) {
				// This changes the caller's trap object. If no user was registered through
				// addV3Params for this exact host and port, user stays null and the trap is
				// encoded with a community instead.
				trap.version = 3;
				user = (UsmUser) usersByAddress.get(addressKey(targetHost, targetPort));
			}
		}else{
			user = (UsmUser) usersByAddress.get(addressKey(targetHost, targetPort));
		}
		
		// The community is used only when user is null.
		sendPdu(targetHost, targetPort, trap, user, community, sock);
	}
	
	/**
	 * Send the trap in a blocking manner. There is no response for the trap.
	 * @param targetHost Target host to receive the trap.
	 * @param targetPort Target port to receive the trap, normally this should be 162.
	 * @param trap V1 trap to be sent.
	 */
	public static void sendTrap(String targetHost,int targetPort,SnmpV1Trap trap)
	throws SnmpEncodingException, UnknownHostException{
		sendTrap(trap, targetHost, targetPort, "PUBLIC");
	}

	public static void sendTrap(SnmpV1Trap trap, String targetHost, int targetPort, String community) 
	throws SnmpEncodingException, UnknownHostException {
		sendTrap(trap, targetHost, targetPort, community, null);
	}

	public static void sendTrap(SnmpV1Trap trap, String targetHost, int targetPort, String community, DatagramSocket sock) 
	throws SnmpEncodingException, UnknownHostException {
		if(SnmpEncodingException.controlFlag==0){
			if (sock == null) {
                sock = socket;
            }
		}
			
        BerEncoder encoder = new BerEncoder();
		encoder.reset();
		encoder.encodeTrapMessage(trap, community);
		byte[] buffer = encoder.getEncoded();
		int length = encoder.getEncodedLength();
		DatagramPacket packet = new DatagramPacket(buffer,length);
		// The host lookup happens before sending, so an unresolvable host throws
		// UnknownHostException and nothing is sent.
		packet.setAddress(InetAddress.getByName(targetHost));
		packet.setPort(targetPort);
		
		try{
			if(SnmpEncodingException.controlFlag==0){
				if(Logger.getLevelInt() == Logger.DEBUG){
					Logger.debug("SEND SNMPv1 trap data length = " + length+", to "+targetHost+":"+targetPort);
					Logger.hexDump(buffer, 0, length);
				}
				sock.send(packet);
			}
			
		}catch(UnknownHostException uhe){
			throw uhe;
		}catch(IOException e){
			// Send failures are only logged; the caller gets no exception.
			Logger.error(e);
		}
		
	}
	
	public synchronized static void addV3Params(String localUsmUserName, String authProtocol, String authPassword, 
			String privPassword, byte[] engineID, String targetHost, int targetPort){
		// Privacy protocol 0 is passed as the default for this overload.
		addV3Params(localUsmUserName, authProtocol, authPassword, 0, privPassword, engineID, targetHost, targetPort);
	}
	
    public synchronized static void addV3Params(String localUsmUserName, String authProtocol, String authPassword, 
    		int privProtocol, String privPassword, byte[] engineID, String targetHost, int targetPort){
    	CryptoUtil.initialize();
        // A user with the same name and engine ID is updated in place and mapped to this target.
        // Otherwise a new user is created and registered.
        UsmUser user = usmManager.findUsmUser(localUsmUserName, engineID);
        if(SnmpEncodingException.controlFlag==0){
        	if(user != null){
        		usmManager.updateUser(user, authProtocol, authPassword, privProtocol, privPassword);
        		engine.setEngineID(engineID);
        		usersByAddress.put(addressKey(targetHost, targetPort), user);
        		return;
        	}else{
        		user = new UsmUser(localUsmUserName, authProtocol, authPassword, privProtocol, privPassword, engineID);
        	}
        }       
        usmManager.addUsmUser(user);
        
		if(SnmpEncodingException.controlFlag==0){
			if(engine == null){
				// The single shared engine is created on the first call, with host "localhost" and
				// port 0.
				engine = new SnmpEngine("localhost", 0, engineID);
				usmManager.addEngine(engine);
			}
			// Each call overwrites the shared engine's ID, so the last engine ID given applies to
			// every v3 target.
			engine.setEngineID(engineID);
			usersByAddress.put(addressKey(targetHost, targetPort), user);
		}
    }
    
    /**
     * Set SnmpEngine to be used for sending trap.
     * @param host the host of the SnmpEngine. Usually it is the agent IP/host.
     * @param engineID my own snmp engine ID
     * @param engineTime SNMP engine time of target system. 
     * @param engineBoots SNMP engine boots of target system.
     */
    public synchronized static void setSnmpEngine(String host, byte[] engineID, int engineTime, int engineBoots){
		// The first call creates the shared engine. Later calls overwrite its host, ID, time and
		// boots for all v3 sends.
		if(SnmpEncodingException.controlFlag==0){
			if(host == null){
				host = "localhost";
			}
	        if(engine == null){
	            engine = new SnmpEngine(host, 0, engineID);
	            usmManager.addEngine(engine);
	        }
	        engine.setHost(host);
	        engine.setEngineID(engineID);
	        engine.setEngineTime(engineTime);
		}
        engine.setEngineBoots(engineBoots);
    }
    
	private static String addressKey(String addr, int port){
		return addr + ":" + port;
	}
	
	static TransportData encodePdu(String host, int port, SnmpPdu data, UsmUser user, String community) 
	throws SnmpEncodingException
	{
		byte[] buffer = null;
        int length;
        SnmpTarget target = new SnmpTarget(host, port, community, community);
        // Without a user, the message is community-based with version field 1 (SNMPv2c), using one
        // community for both read and write. With a user, the context engine ID is taken from that
        // user, and the message is encoded against the shared engine.
        if(SnmpEncodingException.controlFlag==0 && user == null){
            BerEncoder encoder = new BerEncoder();
            encoder.encodeMessage(data, 1, target.getReadCommunity(), target.getWriteCommunity());
            buffer = encoder.getEncoded();
            length = encoder.getEncodedLength();
        }else{
            data.setContextEngineID(user.getEngineID());
            SnmpV3Message msg = new SnmpV3Message(data);
            length = msg.encodeForEngine(engine, usmManager, user);
            buffer = msg.getResult();
        }
        return new TransportData( buffer, length);
	}
	static void sendPdu(String host, int port, SnmpPdu data, UsmUser user, String community, DatagramSocket sock) 
	throws SnmpEncodingException, UnknownHostException	{		
        try{
	        TransportData tdata = encodePdu(host, port, data, user, community);
        	DatagramPacket packet = new DatagramPacket(tdata.getData(), tdata.getLength());
    		packet.setAddress(InetAddress.getByName(host));
    		packet.setPort(port);
    		
			if(SnmpEncodingException.controlFlag==0){
				// The hex dump of the outgoing bytes is produced only at log level 0.
				if(Logger.getLevelInt() == Logger.DEBUG){
					Logger.debug("SEND v2c/v3 trap data length = " + tdata.getLength()+", to "+host+":"+port);
					Logger.hexDump(tdata.getData(), 0, tdata.getLength());
				}
				sock.send(packet);
			}
			
        }catch(UnknownHostException uhe){
        	throw uhe;
        }catch(IOException e){
        	Logger.error(e);
        }
	}
}
