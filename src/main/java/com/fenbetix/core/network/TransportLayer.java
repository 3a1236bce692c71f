package com.fenbetix.core.network;

import java.io.IOException;
import java.net.SocketException;

/**
 * TransportLayer provides transport layer funtions,
 * currently it includes udp and tcp socket implementation.
 */
public interface TransportLayer extends TransportConstants
{
	/**
	 * Send message out.
	 *
	 * @param message data to be sent out.
	 * @throws IOException if write fails.
	 */
    void send (TransportData message) throws IOException;
    /**
     * Sends the text as bytes. The TCP layer converts it with DigitUtil.toBytes, while other
     * layers inherit a version that uses the platform default charset.
     */
    void send (String message) throws IOException;
	
	/**
	 * Receives bytes of data.
	 * 
	 * @param bytes return data bytes.
	 * @return number bytes received.
	 * @throws IOException if read is interrupted.
	 */
    int receive (TransportData bytes) throws IOException;

	/**
	 * Open a connection with host.
	 * 
	 * @param host remote host address
	 * @param port remote host port
	 */
    void open (String host, int port) throws IOException;

	/**
	 * Close the connection.
	 * 
	 */
    void close ();

    /**
	 * SO_TIMEOUT socket option.
	 * 
	 */
	void setTimeout(int millis) throws SocketException;

	/**
	 * Is the connection ok, can it send and receive more data?
	 * 
	 */
    boolean isConnected ();
	
	/**
	* Set receive buffer size for data receiving.
	*
	*/
    void setReceiveBufferSize (int len);

	/**
	* Get TransportLayer receiving buffer size.
	*
	*/
    int getReceiveBufferSize ();

    /**
	 * Retrieve the host name.
	 * 
	 */
    String getHostName ();

    /**
	 * Retrieve the port number this TransportLayer communicate with.
	 * 
	 */
    int getPort ();

	/**
	 * get transport layer type, valid returned values are
	 * TransportLayer.UDP or TransportLayer.TCP
	 * 
	 */
    int getType ();
    
}
