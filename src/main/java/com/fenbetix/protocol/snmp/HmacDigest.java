package com.fenbetix.protocol.snmp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HMAC (RFC 2104) over a message digest such as "MD5" or "SHA-1".
 */
class HmacDigest {

    private static final int BLOCK_SIZE = 64;

    private final MessageDigest digest;
    /**
     * Empty until setParameter; without a key the pads are the pad bytes alone.
     */
    private byte[] key = new byte[0];

    HmacDigest(String algorithm) throws NoSuchAlgorithmException {
        digest = MessageDigest.getInstance(algorithm);
    }

    /**
     * Sets the "key" parameter and starts a new MAC with it.
     */
    void setParameter(String name, byte[] value) {
        if ("key".equals(name)) {
            // keys longer than a block are hashed first
            key = (value.length > BLOCK_SIZE) ? digest.digest(value) : value;
            // Starts the inner hash with K xor ipad so update feeds text straight into it.
            digest.reset();
            digest.update(pad(0x36));
        }
    }

    void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    /**
     * Returns H(K xor opad, H(K xor ipad, text)) and resets the digest.
     */
    byte[] doFinal() {
        // digest() resets the digest, so the outer hash starts fresh; the inner pad is gone, so
        // setParameter must come before the next MAC.
        byte[] inner = digest.digest();
        digest.update(pad(0x5c));
        digest.update(inner);
        return digest.digest();
    }

    // the key padded with zeros to a block and xored with the pad byte
    private byte[] pad(int padByte) {
        byte[] block = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            block[i] = (byte) (((i < key.length) ? key[i] : 0) ^ padByte);
        }
        return block;
    }
}
