package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.Session;
import com.fenbetix.protocol.Target;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Vector;

/**
 * A Session that keeps the SNMPv3 engines it talks to (by host and port and by engine ID)
 * and the USM users (by user name and engine ID).
 */
public class SnmpContext extends Session {

    /**
     * True while an SNMPv3 engine discovery is in progress.
     */
    boolean discovering = false;

    // SnmpEngine and UsmUser objects; lookups compare their current host, port, name and ID
    private final Vector engines = new Vector();
    private final Vector users = new Vector();

    /**
     * Creates a context with no transport layer.
     */
    public SnmpContext() {
        super();
    }

    /**
     * Creates a context on a transport layer, Session.UDP or Session.TCP.
     */
    public SnmpContext(int transportType) {
        super(transportType);
    }

    /**
     * Creates a context and opens a UDP connection to the target.
     *
     * @param tries the number of tries for a request; 0 keeps the default
     */
    public SnmpContext(SnmpTarget target, int tries) throws IOException {
        super(target, UDP);
        // 0 or a negative count keeps the default.
        if (tries > 0) {
            _tries = tries;
        }
    }

    /**
     * A context alone receives nothing: null ends the listen thread.
     */
    protected Object receiveObject() throws IOException {
        return null;
    }

    /**
     * Adds an engine; it replaces the engine known for its host and port or with its engine ID.
     */
    synchronized void addEngine(SnmpEngine engine) {
        byte[] id = engine.getEngineID();
        // Walks backwards so removing index i does not skip the next entry.
        for (int i = engines.size() - 1; i >= 0; i--) {
            SnmpEngine e = (SnmpEngine) engines.get(i);
            // A null host matches no host and an empty engine ID no ID, so such an engine replaces
            // others only by the other key.
            if ((engine.getHost() != null && engine.getHost().equals(e.getHost()) && engine.getPort() == e.getPort())
                    || (id.length > 0 && Arrays.equals(id, e.getEngineID()))) {
                engines.remove(i);
            }
        }
        // Appended last; lookups return the first match.
        engines.add(engine);
    }

    /**
     * Adds an engine with this engine ID unless one is known.
     */
    synchronized void addEngine(byte[] engineID) {
        // Check and add happen under one lock, so callers racing on one ID add a single engine.
        if (lookupEngine(engineID) == null) {
            engines.add(new SnmpEngine(engineID, 0, 0, null, 0));
        }
    }

    /**
     * The engine at the target's host and port, or null.
     */
    synchronized SnmpEngine lookupEngine(Target target) {
        for (int i = 0; i < engines.size(); i++) {
            SnmpEngine e = (SnmpEngine) engines.get(i);
            // Hosts compare as strings, so a name and its address count as different hosts.
            if (target.getHost() != null && target.getHost().equals(e.getHost()) && target.getPort() == e.getPort()) {
                return e;
            }
        }
        return null;
    }

    /**
     * The engine with this engine ID, or null.
     */
    synchronized SnmpEngine lookupEngine(byte[] engineID) {
        for (int i = 0; i < engines.size(); i++) {
            SnmpEngine e = (SnmpEngine) engines.get(i);
            // Compares contents, not identity; a null ID matches only a null ID.
            if (Arrays.equals(engineID, e.getEngineID())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Adds a user; it replaces the user with the same name and engine ID.
     */
    synchronized void addUsmUser(UsmUser user) {
        for (int i = users.size() - 1; i >= 0; i--) {
            UsmUser u = (UsmUser) users.get(i);
            // Also removes the same object, so re-adding a user whose name or engine ID changed
            // leaves one entry.
            if (u == user || (u.getUserName().equals(user.getUserName())
                    && Arrays.equals(u.getEngineID(), user.getEngineID()))) {
                users.remove(i);
            }
        }
        users.add(user);
    }

    /**
     * The user with this name and engine ID, or null.
     */
    synchronized UsmUser findUsmUser(String userName, byte[] engineID) {
        for (int i = 0; i < users.size(); i++) {
            UsmUser u = (UsmUser) users.get(i);
            // The name match is exact and case-sensitive; a null userName matches no user.
            if (u.getUserName().equals(userName) && Arrays.equals(u.getEngineID(), engineID)) {
                return u;
            }
        }
        return null;
    }

    /**
     * The user with this name and engine ID, or null; users are not told apart by address.
     */
    UsmUser lookupUsmUser(String userName, byte[] engineID, InetAddress address) {
        return findUsmUser(userName, engineID);
    }

    /**
     * Gives a user new protocols and passwords; its keys are made again.
     */
    void updateUser(UsmUser user, String authProtocol, String authPassword, int privProtocol,
                    String privPassword) {
        user.setPasswords(authProtocol, authPassword, privProtocol, privPassword);
    }

    /**
     * Gives a user new protocols and master keys.
     */
    void updateUserKeys(UsmUser user, String authProtocol, byte[] authKey, int privProtocol,
                        byte[] privKey) {
        user.setKeys(authProtocol, authKey, privProtocol, privKey);
    }
}
