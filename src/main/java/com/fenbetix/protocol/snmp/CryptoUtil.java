package com.fenbetix.protocol.snmp;

import com.fenbetix.util.DigitUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The USM cryptography used by SNMPv3 messages and users: privacy (DES-CBC, RFC 3414 8.1.1;
 * AES-128 CFB, RFC 3826), authentication (HMAC-MD5-96, HMAC-SHA-96) and the password-to-key
 * and key localization of RFC 3414 A.2. The ciphers and the HMAC are CipherState's.
 */
class CryptoUtil {

    private static boolean initialized = false;

    /**
     * Loads the ciphers once, with CipherState's alternative branches off.
     */
    static synchronized void initialize() {
        if (initialized) {
            return;
        }
        CipherState.setState(false);
        initialized = true;
    }

    /**
     * Sets whether the JCE is used for encryption and decryption.
     */
    static void setToUseJCE(boolean useJCE) {
        // CipherState.active is static, so this applies to every later call in the JVM.
        CipherState.active = useJCE;
    }

    /**
     * DES-CBC encryption; the 8 salt bytes used are written into salt.
     */
    static byte[] encrypt(byte[] data, int len, byte[] key, byte[] salt) throws SnmpEncodingException {
        return CipherState.encryptDes(data, len, key, salt);
    }

    /**
     * AES-128 CFB encryption, IV = boots | time | salt; the 8 salt bytes are written into salt.
     */
    static byte[] encrypt(byte[] data, int len, byte[] key, byte[] salt, int engineBoots,
                          int engineTime) throws SnmpEncodingException {
        return CipherState.encryptAes(data, len, key, salt, engineBoots, engineTime);
    }

    /**
     * DES-CBC decryption with the salt received as privacy parameters.
     */
    static byte[] decrypt(byte[] data, int len, byte[] key, byte[] salt) throws SnmpDecodingException {
        return CipherState.decryptDes(data, len, key, salt);
    }

    /**
     * AES-128 CFB decryption with the sender's boots and time and the salt received.
     */
    static byte[] decryptWithOffsets(byte[] data, int len, byte[] key, byte[] salt,
                                     int engineBoots, int engineTime) throws SnmpDecodingException {
        return CipherState.decryptAes(data, len, key, salt, engineBoots, engineTime);
    }

    /**
     * The 12-byte HMAC-MD5-96 or HMAC-SHA-96 of the first len bytes of data.
     */
    static byte[] computeDigest(String authProtocol, byte[] data, int len, byte[] key) throws Exception {
        // The HMAC name follows the same isMd5 test as the key derivation, so keys and MAC agree.
        byte[] mac = CipherState.hmacDigest(isMd5(authProtocol) ? "HMAC-MD5" : "HMAC-SHA", data, len, key);
        // HMAC-96 keeps the first 12 bytes of the 16-byte MD5 or 20-byte SHA-1 MAC.
        byte[] digest = new byte[12];
        System.arraycopy(mac, 0, digest, 0, 12);
        return digest;
    }

    /**
     * RFC 3414 A.2: the digest of the password repeated over 1 MiB (the user's master key).
     */
    static byte[] passwordToKey(String authProtocol, String password) {
        MessageDigest md = newDigest(authProtocol);
        byte[] pw = DigitUtil.toBytes(password);
        // The digest is fed in 64-byte blocks: 1048576 / 64 = 16384 updates.
        byte[] block = new byte[64];
        int index = 0;
        for (int count = 0; count < 1048576; count += 64) {
            for (int i = 0; i < 64; i++) {
                // index runs across blocks, so each block goes on where the password stopped; an
                // 8-byte password fills a block 8 times.
                block[i] = pw[index++ % pw.length];
            }
            md.update(block);
        }
        return md.digest();
    }

    /**
     * RFC 3414 A.2: localizes a master key to an engine, H(key | engineID | key).
     */
    static byte[] localizeKey(String authProtocol, byte[] key, byte[] engineID) {
        MessageDigest md = newDigest(authProtocol);
        // Order is key, engineID, key; the result is 16 bytes for MD5 and 20 for SHA-1.
        md.update(key);
        md.update(engineID);
        md.update(key);
        return md.digest();
    }

    /**
     * True for MD5 ("MD5", "HMAC-MD5"); any other protocol is SHA-1.
     */
    static boolean isMd5(String authProtocol) {
        // A case-insensitive substring test, so "hmac-md5" counts too; null and anything without
        // MD5 is SHA-1.
        return authProtocol != null && authProtocol.toUpperCase().indexOf("MD5") >= 0;
    }

    private static MessageDigest newDigest(String authProtocol) {
        try {
            return MessageDigest.getInstance(isMd5(authProtocol) ? "MD5" : "SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Unchecked, since every Java platform must provide MD5 and SHA-1.
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * The bytes as hex digits, for the debug log.
     */
    static String toHex(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Shift and mask take each byte's high and low nibble, negative bytes included; -1
            // gives "ff".
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
        }
        return sb.toString();
    }
}
