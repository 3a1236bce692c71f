package com.fenbetix.core.network;

import com.fenbetix.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.management.MBeanServer;

/**
 * SocketServer implementation.
 *
 */
public class TcpSocketServer implements SocketServer
{
	protected DataHandlerFactory _dataHandlerFactory;
	
	protected transient ServerSocket _serverSocket;

	protected com.fenbetix.core.thread.ThreadPool _threadPool;
	protected boolean _isRunning = false;
	
    protected MBeanServer _mbeanServer = null;
	
    boolean textMode;
	/**
	* Construct a TcpSocketServer in binary mode. 
	*/
	public TcpSocketServer()
	{
		this(false);
	}
	/**
	* Construct a TcpSocketServer; in text mode client data is read line by line. 
	*/
	public TcpSocketServer(boolean textMode)
	{
	    this.textMode = textMode;
		// Each server starts its own worker pool at construction, before open is called.
		_threadPool = new WorkerThreadPool();
		_threadPool.start();
	}

	/**
	* Set DataHandlerFactory to be used by SocketServer.
	*
	*/
	public void setDataHandlerFactory(DataHandlerFactory dataHandlerFactory)
	{
		_dataHandlerFactory = dataHandlerFactory;
	}

	public void setDataHandler(DataHandler dataHandler)
	{
	    // Handlers come only from the factory, because each connection needs its own.
	    throw new UnsupportedOperationException("Not supported in TcpSocketServer");
	}	
	
    /**
	 * Get the ServerSocket corresponding to this SocketServer.
	 */
    public Object getServerSocket()
    {
	return _serverSocket;
    }

    /**
     * Set an MBean server which will be associated with this socket server.
     */
    public void setMBeanServer(MBeanServer server)
    {
	this._mbeanServer = server;
    }
    
	/**
	 * Get an MBeanServer that this socket server is associated with.
	 */
    public MBeanServer getMBeanServer()
    {
	return this._mbeanServer;
    }
    
	/**
	 * Open a server socket.
	 *
	 */
	public void open(int port, int max_connections)
			throws IOException
	{
		open(port, max_connections, null);
	}	
	/**
	 * Open a server socket.
	 *
	 */
	public void open(int port, int max_connections, InetAddress localAddr)
			throws IOException
	{
		if (localAddr==null) {
		    // The accept backlog is twice the connection limit. For example, 50 connections give a
		    // backlog of 100.
		    _serverSocket = new ServerSocket(port, 2 * max_connections);
		} else {
		    _serverSocket = new ServerSocket(port, 2 * max_connections, localAddr);
		}
		// Each client occupies one pool thread, so the thread limit acts as the connection limit.
		_threadPool.setMaxThreads(max_connections);
		_isRunning = true;
	}

	/**
	 * set the new maximum number of connections.
	 *
	 */
	public void setMaxConnections(int maxconn)
	{
		_threadPool.setMaxThreads(maxconn);
	}	
	
	public void setTimeout(int timeout) throws SocketException {
		_serverSocket.setSoTimeout(timeout);
	}
	
	/**
	 * Close server socket.
	 *
	 */
	public void close()
	{
		// The flag is cleared first, so the accept loop and the client read loops stop after their
		// current blocking call.
		_isRunning = false;
		_threadPool.shutdown();
		
		try {
			if (_serverSocket != null)
				_serverSocket.close();
		} catch (IOException ignore) {}	
		
		_serverSocket = null;
	}
	
	/**
	 * get active client count.
	 *
	 */
	public int getActiveClientCount()
	{
		return _threadPool.getActiveThreadCount();
	}

	/**
	 * get transport layer socket server type, 
	 * always TCP here.
	 *
	 */
	public int getType()
	{
		return TCP;
	}
	
	/**
	 * Accepts clients until close. Each gets a new handler from the factory and runs on the pool,
	 * so the factory must be set before this call.
	 */
	public int process() throws IOException {
			
			while (_isRunning)
			{
				Object[] initData = new Object[INDEX_SIZE];
				
				// SocketServer
				initData[SOCKET_SERVER_INDEX] = this;
				// DataHandler
				initData[DATA_HANDLER_INDEX] = _dataHandlerFactory.newDataHandler();
				// Socket
				Socket socket = _serverSocket.accept();
				// 32768 bytes, the same as the client-side TCP layer.
				socket.setReceiveBufferSize(32*1024);
				Logger.info("TcpSocketServer got a new connection " + socket);
				initData[SOCKET_INDEX] = socket;
				
				ClientHandler clientHandler = new ClientHandler(initData, textMode);
				
				_threadPool.runIt(clientHandler);
			}
		
		return 0;
	}
	
    /**
     * Releases the socket and the pool if the server is collected without close.
     */
    protected void finalize() throws Throwable
   {
   		try{
	   		close();
   		}
   		finally
   		{
	   		super.finalize();
   		}
   }	

	// for inner class use
	protected static final int SOCKET_SERVER_INDEX = 0;
	protected static final int DATA_HANDLER_INDEX = 1;
	protected static final int SOCKET_INDEX = 2;
	/**
	 * Must stay one past the highest slot index, since process sizes the array with it.
	 */
	protected static final int INDEX_SIZE = 3;

}
