/*
 * Gives each thread its own MD5 MessageDigest, so no digest is shared between threads.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.Logger;

import java.security.MessageDigest;

/**
 * One MD5 message digest per thread.
 */
class DigestLocal extends ThreadLocal {

    protected synchronized Object initialValue()
    {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            Logger.error(e);
            // After a failure, get returns null on this thread.
            return null;
        }
    }
}
