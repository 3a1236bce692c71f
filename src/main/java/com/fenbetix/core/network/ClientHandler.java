/*
 * Serves one accepted TCP connection on a pool thread. runIt unpacks the server, a handler and the
 * socket from the array that TcpSocketServer.process builds, and lets a copy of the handler reject
 * the connection. It then reads the socket in chunks until end of stream, a read error or the
 * server stopping. Each chunk goes to the shared handlerExecutor as a ClientDataTask keyed by this
 * handler. The finally block closes the streams and the socket on every exit.
 */
package com.fenbetix.core.network;

import com.fenbetix.core.thread.PooledTask;
import com.fenbetix.core.thread.TaskExecutor;
import com.fenbetix.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

class ClientHandler implements PooledTask {
    private Object[] initData = null;
    private boolean textMode;
    /**
     * Static, so one executor carries the data tasks of every connection; execute and waitFor both
     * take this ClientHandler as the key.
     */
    static TaskExecutor handlerExecutor = new TaskExecutor("TCP Handler Thread", 10);
    
    public ClientHandler(Object[] initData, boolean textMode) {
        this.textMode = textMode;
        this.initData = initData;
    }

    public Object[] getInitData() {
        return initData;
    }

    public void runIt(Object[] initData) {
        Socket socket = null;
        DataHandler dataHandler = null;
        CharLineReader clr = null;
        DataInputStream dis = null;
        try {
            TcpSocketServer socketserver = (TcpSocketServer) (initData[TcpSocketServer.SOCKET_SERVER_INDEX]);
            DataHandler handlertemp = (DataHandler) (initData[TcpSocketServer.DATA_HANDLER_INDEX]);
            socket = (Socket) (initData[TcpSocketServer.SOCKET_INDEX]);
            
            
            // Each connection works on its own copy, so state kept inside the handler is not
            // shared with other connections made from the same template.
            dataHandler = handlertemp.copy();
            
            // Open the input stream and let the handler accept or reject the connection.
            try {
                if (!textMode) {
                    dis = new DataInputStream(socket.getInputStream());
                } else {
                    clr = new CharLineReader(new InputStreamReader(socket.getInputStream()));
                }
                int res = dataHandler.handleNewConnection(socketserver, socket);
                // A negative result rejects the connection: runIt returns before initialize, so
                // cleanup never runs, and the finally block still closes the socket.
                if (res < 0) {
                    return;
                }
            } catch (IOException ie) {
                Logger.error(ie);
                return;
            }
            dataHandler.initialize();
            
            int len = 0;
            while (true) {
                if (!socketserver._isRunning)
                    break;
                try {
                    // A fresh buffer is needed for each chunk because the chunk goes to a task
                    // that may run after the next read, and a reused buffer could be overwritten
                    // first.
                    TransportData bytes = new TransportData();
                    
                    if (!textMode) {
                        len = dis.read(bytes._data);
                        if (len<0) {
                          break;
                        }
                    } else {
                      len = clr.readLine(bytes._data, 0, bytes._data.length);
                      if (len<0) {
                        break;
                      }
                    }
                    // The constructor counts all 16384 bytes as valid, so this trims the count to
                    // what was read; a 300-byte read leaves _length at 300.
                    bytes.setLength(len);
                    handlerExecutor.execute(this, new ClientDataTask(this, dataHandler, socketserver, socket, bytes));
                    continue;
                } catch (IOException e) {
                    break;
                }
            }
            Logger.info("socket is broken");
            // The chunks already read are all handled, in order, before cleanup and the close.
            handlerExecutor.waitFor(this);
            dataHandler.cleanup();
            return;
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (clr != null) {
                  clr.close();
                }
            } catch (IOException ie) {
            }
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ig) {
            }
            initData = null;
            dis = null;
            socket = null;
            dataHandler = null;
            
        }
    }
    
}
