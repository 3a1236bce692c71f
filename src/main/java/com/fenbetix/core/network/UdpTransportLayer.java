package com.fenbetix.core.network;

import com.fenbetix.util.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * UdpTransportLayer provides udp socket transport functions.
 *
 *
 */
public class UdpTransportLayer extends AbstractTransportLayer {
  protected transient DatagramSocket _socket;
  protected transient DatagramPacket _packet;
  protected InetAddress _address;

  // isClosed() is only checked when JList has the getLayoutOrientation marker method
  private static boolean closedCheckSupported = false;
  static {
      try {
          // A missing javax.swing.JList is a NoClassDefFoundError, which escapes this initializer.
          Class clazz = javax.swing.JList.class;
          Method m = clazz.getMethod("getLayoutOrientation", null);
          closedCheckSupported = (m!=null);
      } catch (NoSuchMethodException ex) {
          closedCheckSupported = false;
      }
  }
  /**
   * Send bytes of data out.
   * @param bytes data to be sent out.
   * @throws IOException if write fails.
   */
  public void send(TransportData bytes) throws IOException {
    // Each call sends one datagram to the address resolved in open, holding only the first _length
    // bytes.
    DatagramPacket dp = new DatagramPacket(bytes._data,
      bytes._length, _address, _port);
    _socket.send(dp);
  }

  /**
   * retrieve one datagram from the transport layer.
   */
  public int receive(TransportData bytes) throws IOException {

    // The length is reset before each receive, because a receive shrinks it to the size of the
    // last datagram.
    _packet.setLength(_recvBufSize);
    if (_socket==null) {
        throw new IOException("socket closed");
    }
    if (closedCheckSupported && _socket.isClosed()) {
        throw new IOException("socket closed");
    }
    _socket.receive(_packet);
    // Checked again after receive returns, because close may have run while the call was blocked.
    if (_socket==null) {
        throw new IOException("socket closed");
    }
    if (closedCheckSupported && _socket.isClosed()) {
        throw new IOException("socket closed");
    }

    byte[] data = _packet.getData();
    int length = _packet.getLength();

    // Copied so the returned data does not share the packet buffer that the next receive reuses.
    byte[] finaldata = new byte[length];
    System.arraycopy(data, 0, finaldata, 0, length);
    bytes.setData(finaldata);
    bytes.setLength(length);
    return length;
    
  }

  public void setTimeout(int timeout) throws SocketException {
    _socket.setSoTimeout(timeout);
  }

  public void open(String host, int port) throws IOException {

    super.open(host, port);

    // Only the exact string "localhost" is replaced by the loopback literal. Other names are
    // trimmed and resolved as given.
    if (host.equals("localhost")) {
      _host = "127.0.0.1";
    }
    _address = InetAddress.getByName(_host.trim());

    Logger.info(host + ":" + port);

    _socket = new DatagramSocket();
    // Builds the receive packet for the new socket, so open must run before receive.
    setReceiveBufferSize(_recvBufSize);

    _isConnected = true;
  }

  public void setReceiveBufferSize(int len) {
    _recvBufSize = len;
    // Before open there is no socket yet; open applies the size.
    if (_socket == null) {
      return;
    }
    try {
      // If the size is rejected, the socket's current size is read back and used for the packet
      // buffer instead.
      _socket.setReceiveBufferSize(_recvBufSize);
    }
    catch (java.net.SocketException e) {
      try {
        _recvBufSize = _socket.getReceiveBufferSize();
      }
      catch (java.net.SocketException ee) {
        Logger.error(ee);
      }
    }
    byte[] packetBuf = new byte[_recvBufSize];
    _packet = new DatagramPacket(packetBuf, _recvBufSize);
    _packet.setLength(_recvBufSize);
  }

  public void close() {
    _isConnected = false;
    if (_socket != null) {
      _socket.close();
      _socket = null;
    }
  }

  public int getType() {
    return UDP;
  }
  
}
