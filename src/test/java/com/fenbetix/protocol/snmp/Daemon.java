package com.fenbetix.protocol.snmp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts Debian's snmpd or snmptrapd on 127.0.0.1 for the tests, with a config from the test
 * resources, and stops it.
 */
public class Daemon {
    public final int port;
    private final Process process;
    private final File log;
    private final File dir;

    private Daemon(String program, String config, boolean tcp) throws Exception {
        // The port comes from binding and releasing an ephemeral UDP socket; snmpd reuses the same
        // number for its TCP endpoint.
        port = freePort();
        dir = Files.createTempDirectory(new File(program).getName()).toFile();
        File conf = new File(dir, config);
        // The resource path is taken from the class path root, and the config keeps its own file
        // name inside the temporary directory.
        try (InputStream in = Daemon.class.getResourceAsStream("/" + config)) {
            Files.copy(in, conf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        log = new File(dir, "log");
        String udp = "udp:127.0.0.1:" + port;
        // -f keeps the daemon in the foreground so that the Process handle tracks it, -Lo sends
        // its log to stdout, which is redirected into the log file, and -C skips the default
        // config files so that only the copied one is read.
        ProcessBuilder pb = tcp
                ? new ProcessBuilder(program, "-f", "-Lo", "-C", "-c", conf.getPath(),
                        "-p", new File(dir, "pid").getPath(), udp, "tcp:127.0.0.1:" + port)
                : new ProcessBuilder(program, "-f", "-Lo", "-C", "-c", conf.getPath(),
                        "-p", new File(dir, "pid").getPath(), udp);
        // Persistent state goes under the temporary directory, so stop() removes it along with
        // everything else.
        pb.environment().put("SNMP_PERSISTENT_DIR", new File(dir, "persist").getPath());
        pb.environment().put("MIBS", "");
        pb.redirectErrorStream(true).redirectOutput(log);
        process = pb.start();
        long end = System.currentTimeMillis() + 10000;
        // Polls the log every 50 ms for the startup banner that net-snmp prints once it is
        // running.
        while (!log().contains("NET-SNMP version")) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                stop();
                throw new IOException(program + " did not start: " + log());
            }
            Thread.sleep(50);
        }
    }

    /** snmpd on UDP and TCP, one port. */
    public static Daemon snmpd(String config) throws Exception {
        return new Daemon("/usr/sbin/snmpd", config, true);
    }

    /** snmptrapd on UDP. */
    public static Daemon snmptrapd(String config) throws Exception {
        return new Daemon("/usr/sbin/snmptrapd", config, false);
    }

    public static int freePort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** Runs a command of Debian's snmp package with MIBS empty and returns its exit code and output. */
    public static String[] run(String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().put("MIBS", "");
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe. The exit
        // code comes back as text in the first element and the trimmed output in the second.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    /** What the daemon has printed so far. */
    public String log() throws IOException {
        // Empty until the daemon has created the log file.
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            // Reverse order lists children before their parents, so each directory is already
            // empty when it is deleted.
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
