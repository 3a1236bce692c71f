/*
 * Gives each thread its own Random, seeded with the current time in milliseconds on that thread's
 * first get.
 */
package com.fenbetix.protocol.snmp;

import java.util.Random;

class RandomLocal extends ThreadLocal {
    protected synchronized Object initialValue()
    {
        return new Random(System.currentTimeMillis());
    }
}
