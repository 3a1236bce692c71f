package com.fenbetix.core.network;

import com.fenbetix.util.Logger;

import java.net.Socket;

/**
 * Passes one chunk of a TCP client's data to the connection's DataHandler.
 */
class ClientDataTask implements Runnable {
    private ClientHandler clientHandler;
    private DataHandler dataHandler;
    private TcpSocketServer server;
    private Socket socket;
    private TransportData data;

    public ClientDataTask(ClientHandler clientHandler, DataHandler dataHandler,
                          TcpSocketServer server, Socket socket, TransportData data) {
        this.clientHandler = clientHandler;
        this.dataHandler = dataHandler;
        this.server = server;
        this.socket = socket;
        this.data = data;
    }

    /**
     * Calls handleData with the client's socket. Chunks of one connection are handled one at a
     * time, since its handler is not shared.
     */
    public void run() {
        // Locking the connection's handler keeps two chunks of one connection from reaching
        // handleData at once; other connections are not held up.
        synchronized (clientHandler) {
            try {
                dataHandler.handleData(server, socket, data);
            } catch (Exception e) {
                // The exception is logged and does not leave run.
                Logger.error(e);
            }
        }
    }
}
