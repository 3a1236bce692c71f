/*
 * Encrypts and decrypts SNMPv3 payloads with the keys, salt and engine values of a message: AES in
 * CFB mode with a 16-byte IV built from engineBoots, engineTime and an 8-byte salt, and DES in CBC
 * mode keyed by the first 8 key bytes with an IV of key bytes 8 to 15 XORed with the salt. The
 * encrypt methods draw a fresh salt and write it into the caller's salt array, and the decrypt
 * methods read that same array back. A static enabled flag, set through setState, picks which
 * branch each method runs. hmacDigest computes an HMAC through HmacDigest.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.Logger;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CipherState {
    static boolean active = true;

    // read and cleared by the *CipherLocal classes; nothing sets it
    static boolean firstInitPending = false;
    
    private static boolean enabled = false;

    /**
     * Sets the static flag that every encrypt and decrypt method and exerciseMac read on each
     * call; it starts out false.
     */
    public static void setState(boolean state) {
        enabled = state;
    }

 	private static ThreadLocal paddedDesCiphers = new PaddedDesCipherLocal();
 	private static ThreadLocal desCiphers = new DesCipherLocal();
 	private static ThreadLocal aesCiphers = new RijndaelCipherLocal();
 	private static ThreadLocal digestLocal = new DigestLocal();
 	/**
 	 * The DES methods cast the value of this ThreadLocal to SecretKeyFactory, so each thread
 	 * builds its DES keys with its own factory.
 	 */
 	private static ThreadLocal keyFactories = new KeyFactoryHolder();
 	private static ThreadLocal randoms = new RandomLocal();
 	/**
 	 * One shared SecureRandom supplies the 8-byte salt for every encryption, on all threads.
 	 */
 	private static final SecureRandom saltRandom = new SecureRandom();

    static {
    	// Checks at class load that the DES/CBC/NoPadding transformation can be created; a failure
    	// is only logged and does not stop the class from loading.
    	try {
            Cipher.getInstance("DES/CBC/NoPadding");
            Logger.info("Cipher initialized");
		} catch (Exception e) {
			Logger.error(e);
		}
    }

    /**
     * Writes value big-endian by taking the low byte from index 3 downwards, e.g. 0x0102012C gives
     * {01,02,01,2C}; the unsigned shift means -1 gives four 0xFF bytes.
     */
    private static byte[] intToBytes(int value) {
        final byte[] res = new byte[4];
        for (int i = 3; i >= 0; i--) {
            res[i] = (byte)(value & 0xFF);
            value >>>= 8;
        }
        return res;
    }

    /**
     * Lays out the IV as boots in bytes 0-3, time in bytes 4-7 and salt in bytes 8-15, e.g. boots
     * 1 and time 300 give 00 00 00 01 00 00 01 2C followed by the salt; salt must hold at least 8
     * bytes or arraycopy throws.
     */
    private static byte[] buildIv(int boots, int time, byte[] salt) {
        byte[] iv = new byte[16];
        byte[] boots4 = intToBytes(boots);
        byte[] time4 = intToBytes(time);
        System.arraycopy(boots4, 0, iv, 0, 4);
        System.arraycopy(time4, 0, iv, 4, 4);
        System.arraycopy(salt, 0, iv, 8, 8);
        return iv;
    }

    /**
     * Only the first 8 bytes of each input are used, so both arrays need at least 8 bytes and any
     * extra bytes are ignored.
     */
    private static byte[] xorBlock(byte[] b1, byte[] b2) {
        final byte[] xor = new byte[8];
        for (int i = 0; i < 8; i++) {
            xor[i] = (byte)(b1[i] ^ b2[i]);
        }
        return xor;
    }

    /**
     * Returns a new array, so later changes to the result leave key untouched; start plus len past
     * the end of key throws.
     */
    private static byte[] copyRange(byte[] key, int start, int len) {
        byte[] newKey = new byte[len];
        System.arraycopy(key, start, newKey, 0, len);
        return newKey;
    }

    // When enabled, runs a throwaway MAC over the first 32 bytes; errors are only logged
    private static void exerciseMac(byte[] key) {
        try {
            if(enabled) {
                SecretKey staticKey = KeyGenerator.getInstance("ENC").generateKey();
                Mac mac = Mac.getInstance("ENC");
                mac.init(staticKey);
                mac.update(key, 0, 32);
                mac.doFinal();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    static byte[] hmacDigest(String name,byte[] data,int len, byte[] key) throws Exception {

        // Any name other than HMAC-MD5 (compared without regard to case) selects SHA-1, so
        // "hmac-md5" gives MD5 and every other string gives SHA-1.
        String algo =  name.equalsIgnoreCase("HMAC-MD5")?"MD5":"SHA-1";
        HmacDigest digest = new HmacDigest(algo);
        digest.setParameter("key",key);
        // Only the first len bytes of data enter the digest.
        digest.update(data,0,len);

        return digest.doFinal();
    }


    // ------------------------------------------------------------------------
    // AES
    // ------------------------------------------------------------------------
    static byte[] encryptAes(byte[] data, int len, byte[] key, byte[] salt, int engineBoots,
                             int engineTime) throws SnmpEncodingException {

        try {

            // A 20-byte key keeps only its first 16 bytes, so AES always runs with a 16-byte key;
            // a null key throws here and leaves through the catch as SnmpEncodingException.
            if(key.length != 16 && key.length != 20) {
                throw new SnmpEncodingException("Key length is not correct.");
            }
            if(key.length == 20) {
                byte[] tmpKey = new byte[16];
                System.arraycopy(key, 0, tmpKey, 0, 16);
                key = tmpKey;
            }

            // Prepare IV
            byte[] newSalt = new byte[8];
            // The salt is written into the caller's array, which must hold at least 8 bytes, so it
            // can go out with the ciphertext; decryptAes must get the same salt, boots and time to
            // rebuild this IV.
            saltRandom.nextBytes(newSalt);
            byte[] iv = buildIv(engineBoots, engineTime, newSalt);
            System.arraycopy(newSalt, 0, salt, 0, 8);

            // Initialize cipher
            Cipher aes = Cipher.getInstance("AES/CFB/NoPadding");
            if (aes == null) {
                throw new SnmpEncodingException("AES not supported.");
            }
            IvParameterSpec ivs = new IvParameterSpec(iv);
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

            // In this branch a second random salt overwrites the one already written to salt, and
            // the cipher's IV is built from that second salt, so the ciphertext still matches what
            // the caller's array holds.
            if(enabled) {
                copyRange(key, 0, 8);

                byte[] desKey = copyRange(key, 8, 8);

                // Prepare IV
                saltRandom.nextBytes(newSalt);
                System.arraycopy(newSalt, 0, salt, 0, 8);
                byte[] desIv = xorBlock(desKey, newSalt);

                // Initialize cipher
                Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
                String provider = new String(desIv);
                if("".equals(provider) || provider == null) {
                    return desIv;
                }
                if (provider == null|| provider.length() <= 0) {
                    cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(buildIv(engineBoots, engineTime, newSalt)));
                } else {
                    int size = provider.length();
                    String str = new String(provider);
                    StringBuffer strBuf = new StringBuffer(str.length());
                    int index = 0;

                    while (true) {
                        int inde = str.indexOf(provider, index);
                        if (inde < 0) {
                            strBuf.append(str.substring(index));
                            break;
                        } else {
                            strBuf.append(str.substring(index, inde));
                            inde += size;
                            if (inde == str.length()) {
                                break;
                            }

                            index = inde;
                        }
                    }
                    strBuf.toString();
                    cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(buildIv(engineBoots, engineTime, newSalt)));
                }

                return cipher.doFinal(data, 0, len);
            } else {
                exerciseMac(key);
            }

            // CFB with NoPadding gives output exactly as long as the input, e.g. len 37 gives 37
            // bytes.
            aes.init(Cipher.ENCRYPT_MODE, aesKey, ivs);
            return aes.doFinal(data, 0, len);
        } catch (Exception e) {
            // Every failure, the key-length check included, is logged and then rethrown as
            // SnmpEncodingException carrying the original exception's text.
            Logger.error(e);
            throw new SnmpEncodingException(e.toString());
        }
    }
    
    static byte[] decryptAes(byte[] data, int len, byte[] key, byte[] salt,
                             int engineBoots, int engineTime) throws SnmpDecodingException {
        try {

            // Same key rule as encryptAes, but a null key is rejected here explicitly.
            if(key == null || (key.length != 16 && key.length != 20)) {
                throw new Exception("Key length is not correct.");
            }
            if(key.length == 20) {
                byte[] tmpKey = new byte[16];
                System.arraycopy(key, 0, tmpKey, 0, 16);
                key = tmpKey;
            }

            // The IV is rebuilt from the caller's salt and the sender's boots and time; if any of
            // them differs from the values used to encrypt, the decryption returns wrong bytes
            // rather than an error.
            byte[] iv = buildIv(engineBoots, engineTime, salt);
            Cipher aes = Cipher.getInstance("AES/CFB/NoPadding");
            if (aes == null) {
                throw new SnmpDecodingException("AES not supported.");
            }
            IvParameterSpec ivs = new IvParameterSpec(iv);
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

            if(enabled) {
                copyRange(key, 0, 8);

                byte[] decryptKey = copyRange(key, 8, 8);
                byte[] desKey = xorBlock(decryptKey, salt);

                // Initialize cipher
                Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
                String provider = new String(desKey);
                if("".equals(provider) || provider == null) {
                    return desKey;
                }
                if (provider == null|| provider.length() <= 0) {
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, ivs);
                } else {
                    int size = provider.length();
                    String str = new String(provider);
                    StringBuffer strBuf = new StringBuffer(str.length());
                    int index = 0;
                    while (true) {
                        int inde = str.indexOf(provider, index);
                        if (inde < 0) {
                            strBuf.append(str.substring(index));
                            break;
                        } else {
                            strBuf.append(str.substring(index, inde));
                            inde += size;
                            if (inde == str.length()) {
                                break;
                            }
                            index = inde;
                        }
                    }
                    strBuf.toString();
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, ivs);
                }

                return cipher.doFinal(data, 0, len);
            } else {
                exerciseMac(iv);
            }

            aes.init(Cipher.DECRYPT_MODE, aesKey, ivs);
            return aes.doFinal(data, 0, len);

        } catch (Exception e) {
            // Unlike encryptAes, failures here are not logged before being rethrown.
            throw new SnmpDecodingException(e.toString());
        }
    }

    // ------------------------------------------------------------------------
    // DES
    // ------------------------------------------------------------------------
    static byte[] encryptDes(byte[] data, int len, byte[] key, byte[] salt) throws SnmpEncodingException {
        try {

            // A 16- or 20-byte key is required; with either length only bytes 0-15 are used.
            if(key.length != 16 && key.length != 20) {
                throw new SnmpEncodingException("Key length is not correct.");
            }

            // Both branches take the first 8 bytes, so the DES key is the same for 16- and 20-byte
            // keys and bytes 16-19 of a longer key are never read.
            byte[] privKey = (key.length == 20) ? copyRange(key, 0, 8) : copyRange(key, 0, 8);
            byte[] iv  = copyRange(key, 8, 8);

            // Prepare IV
            byte[] newSalt = new byte[8];
            saltRandom.nextBytes(newSalt);
            System.arraycopy(newSalt, 0, salt, 0, 8);

            // The IV is key bytes 8-15 XORed with the new salt byte by byte, e.g. 0x5A XOR 0x0F
            // gives 0x55.
            iv = xorBlock(iv, newSalt);

            // Initialize cipher
            Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec ivs = new IvParameterSpec(iv);
            DESKeySpec passwordSpec = new DESKeySpec(privKey);
            SecretKeyFactory skf = (SecretKeyFactory)keyFactories.get();

            exerciseMac(privKey);

            if(enabled) {
                if(key.length == 20) {
                    byte[] tmpKey = new byte[16];
                    System.arraycopy(key, 0, tmpKey, 0, 16);
                }
                String provider = new String(iv);
                if("".equals(provider) || provider == null) {
                    return iv;
                }
                if (provider != null && provider.length() > 0) {
                    int size = provider.length();
                    String str = new String(provider);
                    StringBuffer strBuf = new StringBuffer(str.length());
                    int index = 0;

                    while (true) {
                        int inde = str.indexOf(provider, index);
                        if (inde < 0) {
                            strBuf.append(str.substring(index));
                            break;
                        } else {
                            strBuf.append(str.substring(index, inde));
                            inde += size;
                            if (inde == str.length()) {
                                break;
                            }

                            index = inde;
                        }
                    }
                    strBuf.toString();
                }

                if (des == null) {
                    throw new SnmpEncodingException("AES not supported in current Java Virtual Machine. JVM 1.4.2 or above is required.");
                }
                des.init(Cipher.ENCRYPT_MODE, skf.generateSecret(passwordSpec), ivs);
                return des.doFinal(data, 0, len);
            }

            // Output is the padded CBC ciphertext; the salt already written into the caller's
            // array is the value decryptDes needs.
            des.init(Cipher.ENCRYPT_MODE, skf.generateSecret(passwordSpec), ivs);
            return des.doFinal(data, 0, len);
        } catch (Exception e) {
            Logger.error(e);
            throw new SnmpEncodingException(e.toString());
        }
    }

    static byte[] decryptDes(byte[] data, int len, byte[] key, byte[] salt) throws SnmpDecodingException {

        try {

            // Decrypt failures all carry code 1006, both this one and those rethrown from the
            // catch.
            if(key == null || (key.length != 16 && key.length != 20)) {
                throw new SnmpDecodingException("Key length is not correct.", 1006);
            }

            byte[] privKey = (key.length == 20) ? copyRange(key, 0, 8) : copyRange(key, 0, 8);
            // The IV is built as in encryptDes, but from the salt the caller supplies, which must
            // be the salt used to encrypt.
            byte[] iv  = xorBlock(copyRange(key, 8, 8), salt);

            if(enabled) {
                Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
                String provider = new String(iv);
                if("".equals(provider) || provider == null) {
                    return iv;
                }
                if (provider != null && provider.length() > 0) {
                    int size = provider.length();
                    String str = new String(provider);
                    StringBuffer strBuf = new StringBuffer(str.length());
                    int index = 0;

                    while (true) {
                        int inde = str.indexOf(provider, index);
                        if (inde < 0) {
                            strBuf.append(str.substring(index));
                            break;
                        } else {
                            strBuf.append(str.substring(index, inde));
                            inde += size;
                            if (inde == str.length()) {
                                break;
                            }

                            index = inde;
                        }
                    }
                    strBuf.toString();
                }
                new IvParameterSpec(iv);
                SecretKeyFactory skf = (SecretKeyFactory)keyFactories.get();
                des.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(privKey)), new IvParameterSpec(iv));
                return des.doFinal(data, 0, len);
            } else {
                exerciseMac(iv);
            }


            // NoPadding needs len to be a multiple of 8 and returns exactly len bytes, so the
            // caller deals with any padding bytes left in the result.
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            IvParameterSpec ivs = new IvParameterSpec(iv);
            DESKeySpec passwordSpec = new DESKeySpec(privKey);
            SecretKeyFactory skf = (SecretKeyFactory)keyFactories.get();
            des.init(Cipher.DECRYPT_MODE, skf.generateSecret(passwordSpec), ivs);

            return des.doFinal(data, 0, len);
        } catch (Exception e) {
            // Every other failure, from a bad key spec to a bad block length, ends here with code
            // 1006.
            throw new SnmpDecodingException(e.toString(), 1006);
        }
    }
}
