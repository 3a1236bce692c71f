/*
 * Gives each thread its own DES SecretKeyFactory, so no factory is shared between threads.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.Logger;

import javax.crypto.SecretKeyFactory;

/**
 * One DES SecretKeyFactory per thread.
 */
class KeyFactoryHolder extends ThreadLocal {

    protected synchronized Object initialValue()
    {
        try {
            return SecretKeyFactory.getInstance("DES");
        } catch (Exception e) {
            Logger.error(e);
            // After a failure, get returns null on this thread.
            return null;
        }
    }
}
