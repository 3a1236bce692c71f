/*
 * Receives UDP datagrams on one bound socket and passes each one to a single DataHandler, on the
 * thread that calls process. open must run first: it binds the socket and builds the reusable
 * receive packet sized to recvBufSize. process then loops, copying each datagram into an array of
 * exactly its size and handing it to the handler. The loop ends when close clears _isRunning or
 * when the handler asks to exit.
 */
package com.fenbetix.core.network;

import com.fenbetix.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

import javax.management.MBeanServer;

/**
 * SocketServer implementation.
 *
 */

public class UdpSocketServer implements SocketServer {

    protected DataHandlerFactory _dataHandlerFactory;

    /**
     * A handler set here is used as it is; process asks the factory for one only while this is
     * still null.
     */
    protected DataHandler _dataHandler;

    protected transient DatagramSocket _serverSocket;

    protected int _recvBufSize;

    protected transient DatagramPacket _packet;

    protected boolean _isRunning = false;

    protected MBeanServer _mbeanServer = null;
    
    public void setMBeanServer(MBeanServer server) {
      this._mbeanServer = server;
    }
    
    public MBeanServer getMBeanServer() {
      return this._mbeanServer;
    }
    
    

    /**
     * Set DataHandler directly; otherwise one is created from the factory.
     */
    public void setDataHandler(DataHandler dh) {
        _dataHandler = dh;
    }

    /**
     * Get the ServerSocket corresponding to this SocketServer.
     */
    public Object getServerSocket() {
        return _serverSocket;
    }

    /**
     * Set DataHandlerFactory to be used by SocketServer.
     *  
     */
    public void setDataHandlerFactory(DataHandlerFactory dataHandlerFactory) {
        _dataHandlerFactory = dataHandlerFactory;
    }

    /**
     * Open a server socket.
     *  
     */
    public void open(int port, int recvBufSize) throws IOException {
        open(port, recvBufSize, null);
    }

    /**
     * Unlike the TCP server, the second argument here is the receive buffer size in bytes, not a
     * client limit.
     */
    public void open(int port, int recvBufSize, InetAddress localAddr)
            throws IOException {
        InetSocketAddress localAddress;
        if (localAddr == null) {
            localAddress = new InetSocketAddress(port);
            Logger.info("Agent bound to all addresses at port " + port);
        } else {
            localAddress = new InetSocketAddress(localAddr, port);
            Logger.info("Agent bound to: " + localAddr + " at port " + port);
        }
        // The socket is created unbound so that SO_REUSEADDR can be set before bind, which is when
        // the option takes effect.
        _serverSocket = new DatagramSocket(null);
        _serverSocket.setReuseAddress(true);
        _serverSocket.bind(localAddress);
        _serverSocket.setReceiveBufferSize(recvBufSize);
        // The packet buffer uses the requested size even if the operating system grants a
        // different socket buffer size.
        this._recvBufSize = recvBufSize;
        byte[] packetBuf = new byte[_recvBufSize];
        _packet = new DatagramPacket(packetBuf, _recvBufSize);
        _packet.setLength(_recvBufSize);
        _isRunning = true;
    }

    /**
     * set the new maximum number of connections. UDP socket server doesn't have
     * connections
     *  
     */
    public void setMaxConnections(int maxconn) {
    }

    public void setTimeout(int timeout) throws SocketException {
        _serverSocket.setSoTimeout(timeout);
    }

    /**
     * Close server socket.
     *  
     */
    public void close() {
        _isRunning = false;
        if (_serverSocket != null) {
            _serverSocket.close();
        }
        _serverSocket = null;
    }

    /**
     * get transport layer socket server type, always UDP here.
     *  
     */
    public int getType() {
        return UDP;
    }

    public int process() throws IOException {
        TransportData bytes;
        bytes = new TransportData();

        if (_dataHandler == null) {
            _dataHandler = _dataHandlerFactory.newDataHandler();
        }
        _dataHandler.initialize();
        while (_isRunning) {
            // receive shrinks the packet length to the size of the datagram it got. Without this
            // reset, a 100-byte datagram would cap every later one at 100 bytes.
            _packet.setLength(_recvBufSize);
            try {
                _serverSocket.receive(_packet);

                byte[] data = _packet.getData();
                int length = _packet.getLength();
                // Each datagram gets its own exact-length array, so the next receive into the
                // shared packet buffer cannot change bytes already handed to the handler.
                byte[] finaldata = new byte[length];
                System.arraycopy(data, 0, finaldata, 0, length);

                bytes.setData(finaldata);
                bytes.setLength(length);

                UdpSocketData socketData = new UdpSocketData(_serverSocket,
                        _packet);

                _dataHandler.handleData(this, socketData, bytes);
                // shouldExit is checked after every datagram, so the handler can end the loop
                // without close; the socket stays open after such a break.
                if (_dataHandler.shouldExit()) {
                    break;
                }

            } catch (IOException e) {
                // Errors, including SO_TIMEOUT expiry, do not end the loop. A warning is logged
                // only while the server is running and the message lacks the text socket closed,
                // so the exception from close shutting the socket during receive stays silent.
                if (_isRunning && e.toString().indexOf("socket closed")<0) {
                    Logger.warn(e);
                }
            }
        }
        Logger.info("Return from UdpSocketServer.process");
        return 0;
    }

    /**
     * get active client count. For UDP socket server, it is 1 since there is
     * only 1 client
     *  
     */
    public int getActiveClientCount() {
        // A constant, unaffected by how many distinct addresses send datagrams.
        return 1;
    }

    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

}
