package com.fenbetix.protocol.snmp;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A USM user (RFC 3414): user name, authentication and privacy protocols and secrets, and the
 * engine ID its keys are localized to.
 * <p>Passwords are kept as master keys (RFC 3414 A.2 password-to-key); the authentication
 * and privacy keys are those master keys localized with the engine ID, made again whenever
 * the engine ID changes. Given keys are already localized and are used as they are.
 * Privacy protocol 0 is DES, any other AES-128 (CFB); both use the first 16 bytes of the
 * localized privacy key.
 */
class UsmUser implements Serializable {

    String userName;
    String authProtocol;
    String authPassword;
    int privProtocol;
    String privPassword;
    /**
     * Held by reference, not copied. setEngineID compares by content.
     */
    byte[] engineID;

    /**
     * 0 noAuthNoPriv, 1 authNoPriv, 3 authPriv: the msgFlags value of its messages.
     */
    byte securityLevel;

    // master keys (or the given localized keys) and the keys localized with engineID
    byte[] authMasterKey;
    byte[] privMasterKey;
    byte[] authKey;
    byte[] privKey;

    /**
     * A description for the debug log.
     */
    String details;

    /**
     * A user with passwords; an empty or null password leaves out authentication or privacy.
     */
    UsmUser(String userName, String authProtocol, String authPassword, int privProtocol,
            String privPassword, byte[] engineID) {
        this.userName = userName;
        this.engineID = engineID;
        // engineID must be set before this call, because localizing the keys reads it.
        setPasswords(authProtocol, authPassword, privProtocol, privPassword);
    }

    /**
     * A user with localized keys and DES privacy.
     */
    UsmUser(String userName, String authProtocol, byte[] authKey, byte[] privKey, byte[] engineID) {
        this(userName, authProtocol, 0, authKey, privKey, engineID);
    }

    /**
     * A user with localized keys; an empty or null key leaves out authentication or privacy.
     */
    UsmUser(String userName, String authProtocol, int privProtocol, byte[] authKey, byte[] privKey,
            byte[] engineID) {
        this.userName = userName;
        // engineID is set first for the same reason: setKeys localizes with it.
        this.engineID = engineID;
        setKeys(authProtocol, authKey, privProtocol, privKey);
    }

    /**
     * Replaces protocols and passwords and makes the keys from the passwords.
     */
    void setPasswords(String authProtocol, String authPassword, int privProtocol, String privPassword) {
        this.authProtocol = authProtocol;
        this.privProtocol = privProtocol;
        this.authPassword = isEmpty(authPassword) ? null : authPassword;
        // Privacy needs authentication. With no auth password the priv password is dropped too, so
        // priv without auth never occurs.
        this.privPassword = (this.authPassword == null || isEmpty(privPassword)) ? null : privPassword;
        authMasterKey = (this.authPassword == null) ? null : CryptoUtil.passwordToKey(authProtocol, this.authPassword);
        // The privacy master key is also made with the auth protocol; privProtocol plays no part
        // in key derivation.
        privMasterKey = (this.privPassword == null) ? null : CryptoUtil.passwordToKey(authProtocol, this.privPassword);
        updateKeys();
    }

    /**
     * Replaces protocols and localized keys; the passwords are dropped.
     */
    void setKeys(String authProtocol, byte[] authKey, int privProtocol, byte[] privKey) {
        this.authProtocol = authProtocol;
        this.privProtocol = privProtocol;
        authPassword = null;
        privPassword = null;
        // A given key is kept by reference; an empty array counts as no key.
        authMasterKey = (authKey == null || authKey.length == 0) ? null : authKey;
        // As with passwords, a privacy key without an authentication key is dropped.
        privMasterKey = (authMasterKey == null || privKey == null || privKey.length == 0) ? null : privKey;
        updateKeys();
    }

    // security level from the keys present, then the keys localized with the engine ID
    private void updateKeys() {
        // 1 is the auth flag and 3 is auth plus priv. Level 2 (priv alone) cannot come out of
        // this.
        securityLevel = (byte) ((authMasterKey == null) ? 0 : (privMasterKey == null) ? 1 : 3);
        localizeKeys();
    }

    private void localizeKeys() {
        // A null engine ID localizes with an empty ID rather than failing.
        byte[] id = (engineID == null) ? new byte[0] : engineID;
        // without passwords the keys were given already localized
        boolean given = authPassword == null;
        authKey = (authMasterKey == null || given) ? authMasterKey : CryptoUtil.localizeKey(authProtocol, authMasterKey, id);
        privKey = null;
        if (privMasterKey != null) {
            // Always 16 bytes. A longer key is cut to its first 16 bytes; a shorter one makes
            // arraycopy throw IndexOutOfBoundsException.
            privKey = new byte[16];
            System.arraycopy(given ? privMasterKey : CryptoUtil.localizeKey(authProtocol, privMasterKey, id), 0, privKey, 0, 16);
        }
        // Details are refreshed last so they show the new level.
        updateDetails();
    }

    private void updateDetails() {
        details = "userName=" + userName + ", engineID=" + CryptoUtil.toHex(engineID)
                + ", securityLevel=" + securityLevel + ", authProtocol=" + authProtocol
                + ", privProtocol=" + (privProtocol == 0 ? "DES" : "AES");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    String getUserName() {
        return userName;
    }

    void setUserName(String userName) {
        this.userName = userName;
        updateDetails();
    }

    String getAuthProtocol() {
        return authProtocol;
    }

    String getAuthPassword() {
        return authPassword;
    }

    int getPrivProtocol() {
        return privProtocol;
    }

    String getPrivPassword() {
        return privPassword;
    }

    byte[] getEngineID() {
        return engineID;
    }

    /**
     * Sets the engine ID; a different one localizes the keys again.
     */
    void setEngineID(byte[] engineID) {
        // Equal bytes, or both null, leave the keys as they are. Given keys are copied again
        // rather than localized.
        if (Arrays.equals(this.engineID, engineID)) {
            return;
        }
        this.engineID = engineID;
        localizeKeys();
    }

    byte getSecurityLevel() {
        return securityLevel;
    }

    void setSecurityLevel(byte securityLevel) {
        // Stored without checking the keys; setPasswords and setKeys overwrite it from the keys
        // present.
        this.securityLevel = securityLevel;
        updateDetails();
    }

    /**
     * The authentication key localized with the engine ID.
     */
    byte[] getAuthKey() {
        return authKey;
    }

    /**
     * The 16-byte privacy key localized with the engine ID.
     */
    byte[] getPrivKey() {
        return privKey;
    }
}
