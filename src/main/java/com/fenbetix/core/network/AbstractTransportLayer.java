package com.fenbetix.core.network;

import java.io.IOException;

/**
 * Base class for transport layers.
 *
 */
public abstract class AbstractTransportLayer implements TransportLayer {

  /** Default size of byte buffer */
  public final static int DEFAULT_BUF_SIZE = 16384;
  protected int _recvBufSize;
  protected boolean _isConnected;
  protected String _host;
  protected int _port;

  public AbstractTransportLayer() {
    // The receive buffer size starts at 16384 bytes. A layer counts as unconnected until a
    // subclass's open sets the flag.
    this._recvBufSize = DEFAULT_BUF_SIZE;
    this._isConnected = false;
  }

  public void send(String _string) throws IOException {
    send(new TransportData(_string));
  }

  public void open(String host, int port) throws IOException {
    // Only records host and port. Subclasses call this first and then open the real socket.
    _host = host;
    _port = port;
  }

  public boolean isConnected() {
    return _isConnected;
  }

  /**
   * Retrieve the host name.
   */
  public String getHostName() {
    return _host;
  }

  /**
   * Retrieve the port number this TransportLayer communicate with.
   */
  public int getPort() {
    	return _port;
  }

  /**
   * Set receive buffer size for data receiving.
   */
  public void setReceiveBufferSize(int len) {
    _recvBufSize = len;
  }

  /**
   * Get TransportLayer receiving buffer size.
   */
  public int getReceiveBufferSize() {
    return _recvBufSize;
  }

}
