package com.fenbetix.core.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * What a DataHandler gets with each datagram: the server's socket and the received packet, so it
 * can answer the sender.
 */
public class UdpSocketData {
    private DatagramSocket socket;
    private DatagramPacket packet;

    /**
     * Keeps the packet itself, not a copy, so its data must be used before the server takes the
     * next datagram.
     */
    public UdpSocketData(DatagramSocket socket, DatagramPacket packet) {
        this.socket = socket;
        this.packet = packet;
    }

    /**
     * The socket the datagram came in on; answers sent on it come from the server's port.
     */
    public DatagramSocket getSocket() {
        return socket;
    }

    /**
     * The received packet. The server reuses it for the next datagram.
     */
    public DatagramPacket getPacket() {
        return packet;
    }

    /**
     * The sender's address.
     */
    public InetAddress getAddress() {
        // Read from the packet on each call, so once the packet is reused this gives the next
        // sender.
        return packet.getAddress();
    }

    /**
     * The sender's port.
     */
    public int getPort() {
        return packet.getPort();
    }
}
