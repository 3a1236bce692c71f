/*
 * Provides a synchronized counter that wraps like an unsigned 32-bit value and reports every set
 * that changes the value, and every add, to its bean as a property change named after the counter.
 * Both updates hold the lock while the event fires.
 */
package com.fenbetix.protocol.snmp;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

class SnmpCounter extends SynchronizedLong {
    String propertyName;
    ObservableBean observer;
    /**
     * 2^32 - 1, the largest value the counter keeps before wrapping to zero.
     */
    public static final long MAX_COUNTER = 4294967295L;
    public SnmpCounter(ObservableBean bean, String name, long initialValue)
    {
        super(initialValue);
        this.propertyName = name;
        observer = bean;
    }

    public long set(long newValue_)
    {
        long oldValue_;
        synchronized (lock_)
        {
            oldValue_ = value_;
            long wrappedValue_;
            // The value wraps by subtracting 2^32 once: 4294967300 is stored as 4.
            if (newValue_ > MAX_COUNTER)
                wrappedValue_ = newValue_ - 4294967296L;
            else
                wrappedValue_ = newValue_;
            value_ = wrappedValue_;
            // The event is fired only when the stored value really changes.
            if(wrappedValue_!=oldValue_)
               this.observer.firePropertyChange(this.propertyName, new Long(oldValue_), new Long(value_));
        }
        return oldValue_;
    }

    public long add(long l)
    {
        
        synchronized (lock_)
        {
            long  preValue_ = value_;
            value_ += l;
            if (value_ > MAX_COUNTER)
            {
                // One wrap by MAX_COUNTER + 1 = 2^32: 4294967290 + 10 = 4294967300 becomes 4.
                value_ -= MAX_COUNTER + 1;
            }
            // The event fires on every add, but the bean itself drops it when the old and new
            // values are equal.
            this.observer.firePropertyChange(this.propertyName, new Long(preValue_), new Long(value_));
            return value_;
        }
    }


}
