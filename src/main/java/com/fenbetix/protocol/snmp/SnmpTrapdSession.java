package com.fenbetix.protocol.snmp;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.QueuedExecutor;

import com.fenbetix.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Trap session receiver. Use to listen and receive trap PDUs from SNMP agents.
 * <p>This class can handle both version2c trap and version3 trap.
 */
public class SnmpTrapdSession extends SnmpContext {
	/**
	 * getEngineTime increments this when the elapsed seconds pass Integer.MAX_VALUE.
	 */
	protected static int _engineBoots = 0;
	
	// start time, used for the engine time
	static long startTime = System.currentTimeMillis();
	private transient DatagramSocket socket;
	private transient DatagramPacket packet;

	// buffer size of datagram packet
	private int bufferSize = 131072;

	/**
	 * It stays empty until setEngineID. getEngineID returns this same array.
	 */
	byte[] engineId = new byte[0];
	
	// counters
	private static SnmpCounter32 trapCounter = new SnmpCounter32();
	private static SnmpCounter32 packetCounter = new SnmpCounter32();

	private QueuedExecutor workerPool = new QueuedExecutor();
	private PooledExecutor dispatcher;

	/**
	 * Creates a trap receiver using UDP port 162.
	 */
	public SnmpTrapdSession() throws SocketException
	{
		// 0xa2 is 162, the standard SNMP trap port.
		this(0x000000a2);
	}

	/**
	 * Creates a trap receiver using UDP port specified by port parameter.
	 * 
	 * @param port
	 *            port to be bound
	 */
	public SnmpTrapdSession(int port) throws SocketException
	{
		this(port, null);
	}

	/**
	 * Creates a trap receiver, connected to port, using address specified by
	 * bindingInterface for the local address.
	 * 
	 * @param port
	 *            port to be bound
	 * @param bindingInterface
	 *            local address to bind the receiver to
	 */
	public SnmpTrapdSession(int port, InetAddress bindingInterface) throws SocketException
	{
		this(port, bindingInterface, null);
	}


	public SnmpTrapdSession(int port, InetAddress bindingInterface, PooledExecutor dispatcher)
			throws SocketException
	{
		super(0);		
		if (SnmpEncodingException.controlFlag == 0) 
		{
			this.dispatcher = null;
			if (bindingInterface == null) 
			{
				this.socket = new DatagramSocket(port);
			} 
			else
			{
				this.socket = new DatagramSocket(port, bindingInterface);
			}
		}else{
			this.socket = new DatagramSocket(port, bindingInterface);
		}
		// This sizes both the socket buffer and the reusable receive packet, so it must come after
		// the socket is created.
		setReceiveBufferSize(bufferSize);

		if (SnmpEncodingException.controlFlag == 0) 
		{
			if (dispatcher == null)
			{
				// A default TaskQueue is created when the caller supplies none.
				dispatcher = new PooledExecutor(40);
			} 

			this.dispatcher = dispatcher;

			// Opening until waitForTrap sets the state to 1; its loop runs until close sets 3.
			_state = 0;
		}
	}

	/**
	 * Receives traps until this session is closed.
	 */
	public void waitForTrap() 
	{
		// sets receiver to its running state, unless close came first
		synchronized (this)
		{
			if (_state != 3)
			{
				_state = 1;
			}
		}

		// Exceptions from a single receive are discarded so the loop keeps listening.
		while( _state != 3 ){
			try {
				receiveTrap();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Close the current trap listener, and never reuse it after this call.
	 */
	public synchronized void close() 
	{
		if (SnmpEncodingException.controlFlag == 0)
		{
			if (_state == 3)
			{
				return;
			}
			// State 2 marks shutdown in progress while the pools and socket are closed; 3 is set
			// last.
			_state = 2;

			// Queued work is abandoned rather than drained.
			workerPool.shutdownNow();
			this.dispatcher.shutdownNow();

		
			super.close();
			socket.close();
		}		
		_state = 3;
	}


	/**
	 * Adds a v3 account.
	 * 
	 * @param userName
	 *            the user name for the account
	 * @param authProtocol
	 *            the authentication protocol
	 * @param password
	 *            the authentication password
	 * @param privacyPassword
	 *            the privacy password
	 * @param engineId
	 *            the engine id of the account
	 */
	public void addV3Params(String userName, String authProtocol, String password,
		String privacyPassword, byte[] engineId)
	{
		addV3Params(userName, authProtocol, password, 0, privacyPassword, engineId);
	}

	/**
	 * Adds a v3 account.
	 * 
	 * @param userName
	 *            the user name for the account
	 * @param authProtocol
	 *            the authentication protocol
	 * @param authPassword
	 *            the authentication password
	 * @param privProtocol
	 * 			  the privacy protocol
	 * @param privPassword
	 * 		      the privacy password
	 * @param engineId
	 *            the engine id of the account
	 */
	public void addV3Params(String userName, String authProtocol, String authPassword,
		int privProtocol, String privPassword, byte[] engineId)
	{
		CryptoUtil.initialize();
		if (userName == null)
		{
			throw new RuntimeException("Null user name");
		}
		if (engineId == null)
		{
			throw new RuntimeException("Null engine ID");
		}
		// A user with the same name and engine ID has its credentials replaced. Otherwise a new
		// user and its engine ID are registered.
		UsmUser user = findUsmUser(userName, engineId);
		if (SnmpEncodingException.controlFlag == 0)
		{
			if (user != null)
			{
				updateUser(user, authProtocol, authPassword, privProtocol, privPassword);
				return;
			}
			else
			{
				user = new UsmUser(userName, authProtocol, authPassword, privProtocol, privPassword, engineId);
			}
		}
		
		addUsmUser(user);
		this.addEngine(engineId);
	}

	/**
	 * Add SNMP v3 USM parameters. This method takes authentication/privacy keys.
	 * @param userName user name
	 * @param authProtocol authentication protocol
	 * @param authKey authentication key
	 * @param privProtocol privacy protocol
	 * @param privKey privacy key
	 * @param engineId the manager's engine ID
	 */
	public void addV3Params(String userName,
			String authProtocol,
			byte[] authKey,
			int privProtocol, 
			byte[] privKey, 
			byte[] engineId) 
	{
		CryptoUtil.initialize();
		if (userName == null)
		{
			throw new RuntimeException("Null user name");
		}
		if (engineId == null)
		{
			throw new RuntimeException("Null engine ID");
		}
		UsmUser user = findUsmUser(userName, engineId);
		if (SnmpEncodingException.controlFlag == 0)
		{
			if (user != null)
			{
				// This follows the same flow as the password variant, but the given keys are
				// applied directly.
				updateUserKeys(user, authProtocol, authKey, privProtocol, privKey);
				return;
			}
			else
			{
				user = new UsmUser(userName, authProtocol, privProtocol, authKey, privKey, engineId);
			}
		}
		
		addUsmUser(user);
		this.addEngine(engineId);
	}

	public byte[] getEngineID()
	{
		return engineId;
	}

	/**
	 * Returns "snmpEngineTime".
	 * @return "snmpEngineTime"
	 */
	protected static int getEngineTime()
	{
		if (SnmpEncodingException.controlFlag == 0)
		{
			// This is whole seconds since class load. Integer.MAX_VALUE seconds is about 68 years.
			// Past that point the value is reduced by Integer.MAX_VALUE and the boot count is
			// incremented, up to Integer.MAX_VALUE.
			long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
			if (elapsedSeconds >= Integer.MAX_VALUE)
			{
				elapsedSeconds -= Integer.MAX_VALUE;
				if (_engineBoots < Integer.MAX_VALUE)
					_engineBoots++;
			}
			return (int) elapsedSeconds;
		}
		return 0;
	}

	/**
	 * Set the engine ID of this trap receive. This is optional because the engine
	 * ID can be retrieved from trap PDU when trap received.
	 * @param engineId trap receiver engine ID
	 */
	public void setEngineID(byte[] engineId)
	{
		this.engineId = engineId;
	}
	
	/**
	 * Set receiving buffer size.
	 * @param size the receiving buffer size
	 */
	public void setReceiveBufferSize(int size){
		this.bufferSize = size;
		try{
			// If the requested size is rejected, the size the socket reports is used for the
			// packet buffer. If that query also fails, the requested size stays.
			socket.setReceiveBufferSize(this.bufferSize);
		}catch (SocketException e){
			try{
				this.bufferSize = socket.getReceiveBufferSize();
			}catch (SocketException se)
			{
				Logger.error(se);
			}
		}
				
		// Datagrams longer than this buffer are truncated on receive.
		byte[] buffer = new byte[bufferSize];
		packet = new DatagramPacket(buffer, bufferSize);				
		packet.setLength(bufferSize);
	}
	
	/**
	 * Get receiving buffer size of this SnmpTrapdSession.
	 * @return buffer size of the DatagramSocket being used internally
	 */
	public int getReceiveBufferSize(){
		try{
			return socket.getReceiveBufferSize();
		}catch (SocketException e){
			Logger.error(e);
			return 0;
		}
	}
	
	/**
	 * Get the socket being used by this SnmpTrapdSession.
	 */
	public DatagramSocket getSocket(){
		return socket;
	}

	/**
	 * Receives one datagram and hands a copy of it to the worker pool.
	 */
	SnmpDataType receiveTrap() throws IOException, SnmpDecodingException
	{
		// The packet's length shrinks to the last datagram's size, so it must be reset before each
		// receive or larger datagrams would be cut short.
		packet.setLength(bufferSize);		    		
		this.socket.receive(packet);

		int realLength = packet.getLength();
		byte[] originalData = packet.getData();
		// The copy is required because the shared packet buffer is overwritten by the next receive
		// while the task may still be using the data.
		byte[] data = new byte[realLength];
		System.arraycopy(originalData, 0, data, 0, realLength);
		
		ReceiveTask rt = new ReceiveTask(this, data, realLength, packet.getAddress(), packet.getPort());
		try
		{
			// If this thread is interrupted during hand-off, the error is logged and the datagram
			// is dropped.
			workerPool.execute(rt);
		} 
		catch (InterruptedException e)
		{
			Logger.error(e);
		}

		// This always returns null; decoding happens in ReceiveTask.
		return null;
	}
	
	static PooledExecutor getDispatcherOf(SnmpTrapdSession session)
	{
		return session.dispatcher;
	}

	static DatagramSocket getSocketOf(SnmpTrapdSession session)
	{
		return session.socket;
	}

	static SnmpCounter32 getTrapCounter()
	{
		return trapCounter;
	}

	static SnmpCounter32 getPacketCounter()
	{
		return packetCounter;
	}
}
