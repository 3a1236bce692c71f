package com.fenbetix.protocol.snmp;

import java.util.Random;

/**
 * One Random per thread.
 */
class RandomHolder extends ThreadLocal {

    protected synchronized Object initialValue()
    {
        return new Random(System.currentTimeMillis());
    }
}
