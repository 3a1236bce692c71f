package com.fenbetix.core.network;

import com.fenbetix.util.DigitUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * TcpTransport provides tcp socket transport funtions
 *
 */
public class TcpTransportLayer extends AbstractTransportLayer {
  protected transient Socket _socket;
  protected transient DataInputStream _dis;
  protected transient DataOutputStream _dos;
	private byte[] receiveBuffer = new byte[DEFAULT_BUF_SIZE];

	
  /**
   * Send bytes of data out.
   * @param bytes data to be sent out.
   * @throws IOException if write fails.
   */
  public void send(TransportData bytes) throws IOException {
    if (_dos != null) {
      // Writes the first length bytes of the backing array.
      _dos.write(bytes._data, 0, bytes._length);
			_dos.flush();
      
    } else {
      throw new IOException("Data was not sent out because connection is already closed");
    }

  }

  public void send(String message) throws IOException {
      if (_dos != null) {
          byte[] b = DigitUtil.toBytes(message);
          _dos.write(b, 0, b.length);
					_dos.flush();
          
      } else {
        throw new IOException("Data was not sent out because connection is already closed");
      }
  }  
  
  public void setTimeout(int timeout) throws SocketException {
    // Before open there is no socket yet; the opener applies its timeout after open.
    if (_socket != null)
      _socket.setSoTimeout(timeout);
  }

  /**
   * retrieve the bytes currently available from the transport layer.
   */
  public int receive(TransportData bytes) throws IOException {
	// Reads into one shared 16384-byte array, so one call returns at most 16384 bytes, whatever
	// the receive buffer size setting.
	byte[] recvBuffer = receiveBuffer;
	int len = _dis.read(recvBuffer);
	// A negative count means the peer closed the stream. The layer is marked disconnected before
	// throwing.
	if (len < 0) {
		_isConnected = false;
		throw new IOException("end of the stream has been reached.");
	}
	// have to trim the data
	byte[] finaldata = new byte[len];
	// Copies exactly len bytes, so the caller's array is not overwritten by the next receive into
	// the shared buffer.
	System.arraycopy(recvBuffer, 0, finaldata, 0, len);
    bytes.setData(finaldata);
    bytes.setLength(len);
    return len;
  }

  public void open(String host, int port) throws IOException {
    super.open(host, port);
    // Reopening first drops any existing socket and its streams.
    if (_socket != null) {
      close();
    }
    _socket = new Socket(InetAddress.getByName(host), port);
    // 32*1024 = 32768 bytes, twice the 16384-byte read array.
    _socket.setReceiveBufferSize(32*1024);
    _dis = new DataInputStream(_socket.getInputStream());
    _dos = new DataOutputStream(_socket.getOutputStream());
    _isConnected = true;
  }

  public void close() {
    // Each close is tried on its own, so a failure on one does not skip the rest. The fields are
    // cleared in every case, so send then throws as closed.
    try {
      if (_dos != null)
        _dos.close();
    } catch (IOException ignore) {
    }
    try {
      if (_dis != null)
        _dis.close();
    } catch (IOException ignore) {
    }
    try {
      if (_socket != null)
        _socket.close();
    } catch (IOException ignore) {
		} finally {
      _isConnected = false;
      _socket = null;
      _dis = null;
      _dos = null;
		}
  }

  public int getType() {
    return TCP;
  }

  public Socket getSocket() {
    return _socket;
  }

  

}
