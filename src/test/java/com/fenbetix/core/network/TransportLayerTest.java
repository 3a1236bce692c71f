/*
 * Exercises the TCP and IP transport layers that TransportLayerFactory builds, each against a peer
 * socket the test itself opens on the loopback address, and checks that other layer types are
 * refused. Each test binds its peer first on port 0, opens the layer to whatever port the system
 * chose, and then moves bytes both ways. After that it checks how the layer behaves once the peer
 * or the layer has closed. Read timeouts on both the peer and the layer bound every blocking call,
 * so a layer that never delivers fails the test instead of hanging it.
 */
package com.fenbetix.core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The layers of TransportLayerFactory against the test's own peer sockets on 127.0.0.1.
 */
public class TransportLayerTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Decodes only the first getLength() bytes, because the data array may be longer than what was
     * received; the platform default charset is used.
     */
    static String text(TransportData d) {
        return new String(d.getData(), 0, d.getLength());
    }

    @Test(timeout = 10000)
    public void tcpLayerOpensSendsReceivesAndCloses() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort. A backlog
        // of 1 is enough because only the one layer connects.
        try (ServerSocket peer = new ServerSocket(0, 1, LOOPBACK)) {
            peer.setSoTimeout(5000);
            TransportLayer layer = TransportLayerFactory.newTransportLayer(TransportLayerFactory.TCP);
            // The layer connects before accept is called; the backlog holds the connection until
            // accept takes it.
            layer.open("127.0.0.1", peer.getLocalPort());
            try (Socket s = peer.accept()) {
                s.setSoTimeout(5000);
                layer.setTimeout(5000);
                assertTrue(layer.isConnected());
                // Only the first length bytes of the data are sent.
                layer.send(new TransportData("hello, ignored".getBytes(), 5));
                // The string overload follows the five bytes on the same stream, so the peer must
                // read exactly 11 bytes; readFully blocks until all 11 arrive, however TCP split
                // them.
                layer.send(" world");
                byte[] got = new byte[11];
                new DataInputStream(s.getInputStream()).readFully(got);
                assertEquals("hello world", new String(got));

                s.getOutputStream().write("answer".getBytes());
                TransportData in = new TransportData();
                // receive returns the number of bytes read, 6 here, and fills the TransportData
                // that text() then decodes.
                assertEquals(6, layer.receive(in));
                assertEquals("answer", text(in));

                // The peer closing its end shows as an IOException, and the layer as unconnected.
                s.close();
                try {
                    layer.receive(new TransportData());
                    fail("end of stream not reported");
                } catch (IOException expected) {
                }
                assertFalse(layer.isConnected());
            }
            // The peer has already dropped the connection, yet the layer must still refuse a send
            // after its own close with an IOException.
            layer.close();
            try {
                layer.send("late");
                fail("send after close accepted");
            } catch (IOException expected) {
            }
        }
    }

    @Test(timeout = 10000)
    public void ipLayerExchangesDatagramsWithPeer() throws Exception {
        // There is no accept for datagrams, so the layer's connected state can only come from
        // open.
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            peer.setSoTimeout(5000);
            TransportLayer layer = TransportLayerFactory.newTransportLayer(TransportLayerFactory.IP);
            // a receive buffer size may be set before open
            ((UdpTransportLayer) layer).setReceiveBufferSize(8192);
            layer.open("127.0.0.1", peer.getLocalPort());
            layer.setTimeout(5000);
            assertTrue(layer.isConnected());

            // Only the first length bytes of the data make up the datagram.
            layer.send(new TransportData("hello, ignored".getBytes(), 5));
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            // This packet tells the peer the layer's address, which the reply below is sent back
            // to through p.getSocketAddress().
            peer.receive(p);
            assertEquals("hello", new String(p.getData(), 0, p.getLength()));

            peer.send(new DatagramPacket("answer".getBytes(), 6, p.getSocketAddress()));
            TransportData in = new TransportData();
            assertEquals(6, layer.receive(in));
            // Comparing whole arrays requires getData to hold exactly the 6 received bytes, not a
            // larger buffer.
            assertArrayEquals("answer".getBytes(), in.getData());

            layer.close();
            // After close the layer reports itself unconnected, and receive throws IOException
            // instead of waiting out the 5000 ms timeout.
            assertFalse(layer.isConnected());
            try {
                layer.receive(new TransportData());
                fail("receive after close accepted");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void otherLayerTypesAreRefused() {
        // IPX is a factory constant with no layer behind it, and 7 and -1 are arbitrary values
        // outside the known types; each must throw UnsupportedOperationException.
        for (int type : new int[] {TransportLayerFactory.IPX, 7, -1}) {
            try {
                TransportLayerFactory.newTransportLayer(type);
                fail("type " + type + " accepted");
            } catch (UnsupportedOperationException expected) {
            }
        }
    }
}
