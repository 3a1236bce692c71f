package com.fenbetix.core.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import javax.management.MBeanServer;

/**
 * SocketServer provides socket server functions.
 *
 */
public interface SocketServer extends TransportConstants
{

	/**
	 * Open a server socket with specified local address and bind to it.
	 **/
    void open(int port, int max_clients, InetAddress localAddr)
      throws IOException;
    
    /**
	 * Open a server socket and bind to the port.
	 **/
    void open(int port, int max_clients)
      throws IOException;
	/**
	 *SO_TIMEOUT socket option 
	 */
    void setTimeout(int millis)
      throws SocketException;

    /**
	 * Close server socket.
	 *
	 */
    void close();

    /**
	 * Set DataHandlerFactory to be used by SocketServer.
	 *
	 */
	void setDataHandlerFactory(DataHandlerFactory dataHandlerFactory);
	
    /**
	 * Set DataHandler directly.
	 *
	 */	
	void setDataHandler(DataHandler dataHandler);

    /**
	 * Runs the server loop until the server is closed.
	 */
    int process()
      throws IOException;

    /**
	 * get active client count.
	 *
	 */
    int getActiveClientCount();

    /**
	 * set the new maximum number of connections.
	 *
	 */
    void setMaxConnections(int maxconn);

    /**
	 * get transport layer socket server type, 
	 * valid returned values are TCP and UDP.
	 *
	 */
    int getType();

    /**
	 * Get the ServerSocket corresponding to this SocketServer.
	 * The returned value is an instance of java.net.ServerSocket 
	 * for TCP, java.net.DatagramSocket for UDP.
	 * A return value null means no transport layer socket associated
	 * with this SocketServer.
	 */
    Object getServerSocket();

    /**
     * Set an MBean server which will be associated with this socket server.
     */    
    void setMBeanServer(MBeanServer server);
    
	/**
	 * Get an MBeanServer that this socket server is associated with.
	 */
    MBeanServer getMBeanServer();
    
}
