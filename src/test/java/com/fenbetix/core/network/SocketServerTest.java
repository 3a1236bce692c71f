/*
 * Tests TcpSocketServer and UdpSocketServer over loopback, with each server's process() running on
 * a daemon thread while the test plays the client. Recorder is the DataHandler: it logs every
 * callback and echoes each chunk back prefixed with "re:". In the TCP tests, the copies it makes
 * land in a shared list so each client's log can be checked on its own. Server callbacks run on
 * other threads, so checks go through await. Every test closes the server in finally, then joins
 * the thread to prove process() returned.
 */
package com.fenbetix.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * TcpSocketServer and UdpSocketServer serving the test's own client sockets on 127.0.0.1.
 */
public class SocketServerTest {

    /** Logs what the server calls on it and answers each chunk with "re:" + chunk + "\n". */
    static class Recorder implements DataHandler {
        /**
         * Each copy() appends here, so the test sees per-connection handlers in creation order;
         * the UDP test passes null because it installs a single handler directly.
         */
        final List<Recorder> copies;
        /**
         * Synchronized because server threads append while the test thread reads inside await.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Volatile so a flag set by the test thread is seen by the server thread that calls
         * copy().
         */
        volatile boolean reject;

        Recorder(List<Recorder> copies) {
            this.copies = copies;
        }

        public void initialize() {
            log.add("init");
        }

        public int handleNewConnection(SocketServer server, Object socketData) {
            log.add("new");
            // A negative result makes the server drop the client, as the last part of the first
            // TCP test checks.
            return reject ? -1 : 0;
        }

        public int handleData(SocketServer server, Object socketData, TransportData data) {
            // Only the first getLength() bytes hold this chunk.
            String text = new String(data.getData(), 0, data.getLength());
            log.add(text);
            // The trailing "\n" lets the client's readLine return; a write failure is logged
            // rather than thrown so it shows up in the log assertions.
            try {
                ((Socket) socketData).getOutputStream().write(("re:" + text + "\n").getBytes());
            } catch (IOException e) {
                log.add(e.toString());
            }
            return 0;
        }

        public void cleanup() {
            log.add("cleanup");
        }

        public boolean shouldExit() {
            return false;
        }

        public DataHandler copy() {
            // The reject flag is carried over, so it must be set on the template before the
            // connection it should affect.
            Recorder r = new Recorder(copies);
            r.reject = reject;
            copies.add(r);
            return r;
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 s and fails with the condition's name instead of hanging
        // until the test timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static Thread serve(SocketServer server) {
        Thread t = new Thread(() -> {
            try {
                server.process();
            } catch (IOException ignored) {
                // accept fails this way once close() shuts the server socket
            }
        });
        // Daemon, so a server that never returns cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    static Socket connect(SocketServer server) throws IOException {
        // The server was opened on port 0, so its real port is read back from the server socket;
        // the 5 s read timeout turns a missing answer into an exception.
        Socket s = new Socket(InetAddress.getLoopbackAddress(),
                ((ServerSocket) server.getServerSocket()).getLocalPort());
        s.setSoTimeout(5000);
        return s;
    }

    static String ask(Socket s, BufferedReader in, String text) throws IOException {
        s.getOutputStream().write(text.getBytes());
        return in.readLine();
    }

    static BufferedReader reader(Socket s) throws IOException {
        return new BufferedReader(new InputStreamReader(s.getInputStream()));
    }

    @Test(timeout = 20000)
    public void tcpServerGivesEachClientItsOwnHandler() throws Exception {
        List<Recorder> copies = Collections.synchronizedList(new ArrayList<Recorder>());
        Recorder template = new Recorder(copies);
        TcpSocketServer server = new TcpSocketServer();
        // The factory always returns the same template, so the template's empty log at the end
        // shows that each connection was served by a copy.
        server.setDataHandlerFactory(() -> template);
        server.open(0, 5);
        Thread thread = serve(server);
        try {
            Socket a = connect(server);
            Socket b = connect(server);
            BufferedReader ina = reader(a);
            BufferedReader inb = reader(b);
            // Both handlers must be initialized before the active-client count is meaningful.
            await("two handlers initialized", () -> copies.size() == 2
                    && copies.get(0).log.contains("init") && copies.get(1).log.contains("init"));
            assertNotSame(copies.get(0), copies.get(1));
            assertEquals(2, server.getActiveClientCount());

            assertEquals("re:ping", ask(a, ina, "ping"));
            assertEquals("re:pong", ask(b, inb, "pong"));
            assertEquals("re:again", ask(a, ina, "again"));
            a.close();
            b.close();
            await("both cleaned up", () -> copies.get(0).log.contains("cleanup")
                    && copies.get(1).log.contains("cleanup"));
            await("no active clients", () -> server.getActiveClientCount() == 0);
            // Compared as a set because which copy serves socket a and which serves b depends on
            // accept order.
            assertEquals(new HashSet<Object>(Arrays.asList(
                    Arrays.asList("new", "init", "ping", "again", "cleanup"),
                    Arrays.asList("new", "init", "pong", "cleanup"))),
                    new HashSet<Object>(Arrays.asList(copies.get(0).log, copies.get(1).log)));
            assertTrue(template.log.isEmpty());

            // A negative handleNewConnection result drops the client before any data.
            template.reject = true;
            try (Socket c = connect(server)) {
                // Read returning -1 means the server closed the connection without sending
                // anything.
                assertEquals(-1, c.getInputStream().read());
            }
            await("third handler", () -> copies.size() == 3);
            // Only "new" is logged: a rejected client gets neither initialize nor cleanup.
            assertEquals(Arrays.asList("new"), copies.get(2).log);
        } finally {
            server.close();
        }
        thread.join(5000);
        assertFalse("process() still running after close()", thread.isAlive());
    }

    @Test(timeout = 20000)
    public void tcpServerInTextModeHandsOverEachLine() throws Exception {
        List<Recorder> copies = Collections.synchronizedList(new ArrayList<Recorder>());
        // True selects text mode; the expected log shows each line handed over without its "\r\n"
        // or "\n".
        TcpSocketServer server = new TcpSocketServer(true);
        server.setDataHandlerFactory(() -> new Recorder(copies));
        server.open(0, 5);
        Thread thread = serve(server);
        try (Socket s = connect(server)) {
            BufferedReader in = reader(s);
            OutputStream out = s.getOutputStream();
            // a burst of lines in a few writes, then a half-close: every answer comes, in order
            List<String> lines = new ArrayList<String>();
            StringBuilder burst = new StringBuilder();
            // The 50 lines go out in writes of 20, 20 and 10 lines, alternating "\r\n" and "\n",
            // so the server must split every chunk into lines itself.
            for (int i = 0; i < 50; i++) {
                lines.add("line" + i);
                burst.append("line" + i + (i % 2 == 0 ? "\r\n" : "\n"));
                if (i % 20 == 19) {
                    out.write(burst.toString().getBytes());
                    burst.setLength(0);
                }
            }
            out.write(burst.toString().getBytes());
            // After the half-close the server reaches end of stream, cleans up and closes, and
            // that ends the read loop below with null.
            s.shutdownOutput();
            List<String> answers = new ArrayList<String>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                answers.add(line);
            }
            List<String> expected = new ArrayList<String>();
            for (String line : lines) {
                expected.add("re:" + line);
            }
            assertEquals(expected, answers);
            await("cleanup", () -> copies.size() == 1 && copies.get(0).log.contains("cleanup"));
            // The expected log is the lines wrapped by the connection callbacks.
            lines.add(0, "new");
            lines.add(1, "init");
            lines.add("cleanup");
            assertEquals(lines, copies.get(0).log);
        } finally {
            server.close();
        }
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test(timeout = 20000)
    public void udpServerAnswersEachDatagramUntilHandlerExits() throws Exception {
        // A single handler serves every datagram; the reply goes to the sender's address and port
        // taken from UdpSocketData.
        Recorder handler = new Recorder(null) {
            public int handleData(SocketServer server, Object socketData, TransportData data) {
                String text = new String(data.getData(), 0, data.getLength());
                log.add(text);
                UdpSocketData from = (UdpSocketData) socketData;
                byte[] answer = ("re:" + text).getBytes();
                try {
                    from.getSocket().send(new DatagramPacket(answer, answer.length,
                            from.getAddress(), from.getPort()));
                } catch (IOException e) {
                    log.add(e.toString());
                }
                return 0;
            }

            public boolean shouldExit() {
                // Once "bye" has been handled, process() is expected to return.
                return log.contains("bye");
            }
        };
        UdpSocketServer server = new UdpSocketServer();
        server.setDataHandler(handler);
        server.open(0, 2048, InetAddress.getLoopbackAddress());
        int port = ((DatagramSocket) server.getServerSocket()).getLocalPort();
        // Starts at -1 so a value of 0 proves process() returned normally rather than failing with
        // IOException.
        AtomicInteger result = new AtomicInteger(-1);
        Thread thread = new Thread(() -> {
            try {
                result.set(server.process());
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(5000);
            for (String text : new String[] {"hello", "bye"}) {
                byte[] b = text.getBytes();
                client.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
                DatagramPacket p = new DatagramPacket(new byte[100], 100);
                client.receive(p);
                assertEquals("re:" + text, new String(p.getData(), 0, p.getLength()));
                // The reply must come from the server's own port, so it was sent through the
                // server's socket.
                assertEquals(port, p.getPort());
            }
            thread.join(5000);
            assertFalse("process() still running after shouldExit()", thread.isAlive());
            assertEquals(0, result.get());
            // No "new" or "cleanup" entries are logged, because UDP has no connections.
            assertEquals(Arrays.asList("init", "hello", "bye"), handler.log);
        } finally {
            server.close();
        }
    }
}
