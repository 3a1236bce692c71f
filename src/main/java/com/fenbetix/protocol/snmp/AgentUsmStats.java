/*
 * Holds the six SNMPv3 User-based Security Model statistics counters, each an SnmpCounter built
 * with this bean, a MIB object name and a start value of 0. Every counter has a matching OID
 * constant and get, set and add methods that only forward to it, so the counter fields are the
 * only state. No method here reads the static OID constants.
 */
package com.fenbetix.protocol.snmp;

public class AgentUsmStats extends ObservableBean {

    //
    // Statistics usmStatsUnsupportedSecLevels
    //
    SnmpCounter unsupportedSecLevels = new SnmpCounter(this, "usmStatsUnsupportedSecLevels", 0L);

    /**
     * Each OID sits under .1.3.6.1.6.3.15.1.1 and ends in .0, and the arc before .0 runs from 1 to
     * 6 in the order the counters are declared, so this first one ends in .1.0.
     */
    public static final SnmpOID USM_STATS_UNSUPPORTED_SEC_LEVELS = new SnmpOID(".1.3.6.1.6.3.15.1.1.1.0");

    public long getUsmStatsUnsupportedSecLevels() {
        return unsupportedSecLevels.get();
    }

    /**
     * Forwards the value unchanged, so this class applies no range check and a negative long still
     * reaches the counter.
     */
    public void setUsmStatsUnsupportedSecLevels(long value) {
        unsupportedSecLevels.set(value);
    }

    /**
     * Passes diff straight to the counter's add, with no check on its sign.
     */
    public void addUsmStatsUnsupportedSecLevels(long diff) {
        unsupportedSecLevels.add(diff);
    }

    //
    // Statistics usmStatsNotInTimeWindows
    //
    SnmpCounter notInTimeWindows = new SnmpCounter(this, "usmStatsNotInTimeWindows", 0L);

    public static final SnmpOID USM_STATS_NOT_IN_TIMEWINDOWS = new SnmpOID(".1.3.6.1.6.3.15.1.1.2.0");

    public long getUsmStatsNotInTimeWindows() {
        return notInTimeWindows.get();
    }

    public void setUsmStatsNotInTimeWindows(long value) {
        notInTimeWindows.set(value);
    }

    public void addUsmStatsNotInTimeWindows(long diff) {
        notInTimeWindows.add(diff);
    }

    //
    // Statistics usmStatsUnknownUserNames
    //
    SnmpCounter unknownUserNames = new SnmpCounter(this, "usmStatsUnknownUserNames", 0L);

    public static final SnmpOID USM_STATS_UNKNOWN_USER_NAMES = new SnmpOID(".1.3.6.1.6.3.15.1.1.3.0");

    public long getUsmStatsUnknownUserNames() {
        return unknownUserNames.get();
    }

    public void setUsmStatsUnknownUserNames(long value) {
        unknownUserNames.set(value);
    }

    public void addUsmStatsUnknownUserNames(long diff) {
        unknownUserNames.add(diff);
    }

    //
    // Statistics usmStatsUnknownEngineIDs
    //
    SnmpCounter unknownEngineIDs = new SnmpCounter(this, "usmStatsUnknownEngineIDs", 0L);

    public static final SnmpOID USM_STATS_UNKNOWN_ENGINE_IDS = new SnmpOID(".1.3.6.1.6.3.15.1.1.4.0");

    public long getUsmStatsUnknownEngineIDs() {
        return unknownEngineIDs.get();
    }

    public void setUsmStatsUnknownEngineIDs(long value) {
        unknownEngineIDs.set(value);
    }

    public void addUsmStatsUnknownEngineIDs(long diff) {
        unknownEngineIDs.add(diff);
    }

    //
    // Statistics usmStatsWrongDigests
    //
    SnmpCounter wrongDigests = new SnmpCounter(this, "usmStatsWrongDigests", 0L);

    public static final SnmpOID USM_STATS_WRONG_DIGESTS = new SnmpOID(".1.3.6.1.6.3.15.1.1.5.0");

    public long getUsmStatsWrongDigests() {
        return wrongDigests.get();
    }

    public void setUsmStatsWrongDigests(long value) {
        wrongDigests.set(value);
    }

    public void addUsmStatsWrongDigests(long diff) {
        wrongDigests.add(diff);
    }

    //
    // Statistics usmStatsDecryptionErrors
    //
    SnmpCounter decryptionErrors = new SnmpCounter(this, "usmStatsDecryptionErrors", 0L);

    /**
     * This is the sixth and last counter, arc 6, and nothing in the class reads or resets all six
     * together.
     */
    public static final SnmpOID USM_STATS_DECRYPTION_ERRORS = new SnmpOID(".1.3.6.1.6.3.15.1.1.6.0");

    public long getUsmStatsDecryptionErrors() {
        return decryptionErrors.get();
    }

    public void setUsmStatsDecryptionErrors(long value) {
        decryptionErrors.set(value);
    }

    public void addUsmStatsDecryptionErrors(long diff) {
        decryptionErrors.add(diff);
    }


}
