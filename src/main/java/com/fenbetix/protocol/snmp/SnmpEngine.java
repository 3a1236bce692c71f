package com.fenbetix.protocol.snmp;

import java.io.Serializable;

/**
 * An SNMPv3 engine: its engine ID, boots and time, and the host and port it answers on.
 * The engine time runs on from the last time received: it is that time plus the seconds
 * elapsed since it was received.
 */
class SnmpEngine implements Serializable {

    /**
     * Never null: setEngineID turns null into an empty array.
     */
    byte[] engineID = new byte[0];
    int engineBoots;
    // the engine time last received and the local clock when it was received
    int engineTime;
    /**
     * Starts at construction, so an engine given no time counts up from 0 from then on.
     */
    long receivedAt = System.currentTimeMillis();
    String host;
    int port;

    /**
     * An engine not yet discovered: empty engine ID, boots and time 0.
     */
    SnmpEngine(String host, int port) {
        this.host = host;
        this.port = port;
    }

    SnmpEngine(String host, int port, byte[] engineID) {
        this(host, port);
        setEngineID(engineID);
    }

    SnmpEngine(byte[] engineID, int engineBoots, int engineTime, String host, int port) {
        this(host, port, engineID);
        this.engineBoots = engineBoots;
        // Through setEngineTime so receivedAt marks this moment.
        setEngineTime(engineTime);
    }

    byte[] getEngineID() {
        return engineID;
    }

    void setEngineID(byte[] engineID) {
        // The array is kept as given, not copied; later changes to it show here.
        this.engineID = (engineID == null) ? new byte[0] : engineID;
    }

    int getEngineBoots() {
        return engineBoots;
    }

    void setEngineBoots(int engineBoots) {
        this.engineBoots = engineBoots;
    }

    /**
     * The current engine time: the time last received plus the seconds since.
     */
    int getEngineTime() {
        // Whole seconds only: time 100 received 2500 ms ago gives 102.
        return engineTime + (int) ((System.currentTimeMillis() - receivedAt) / 1000);
    }

    /**
     * Sets the engine time as received now.
     */
    void setEngineTime(int engineTime) {
        this.engineTime = engineTime;
        this.receivedAt = System.currentTimeMillis();
    }

    /**
     * The engine time as last received, without the time elapsed since.
     */
    int getLatestReceivedEngineTime() {
        return engineTime;
    }

    String getHost() {
        return host;
    }

    void setHost(String host) {
        this.host = host;
    }

    int getPort() {
        return port;
    }

    void setPort(int port) {
        this.port = port;
    }
}
