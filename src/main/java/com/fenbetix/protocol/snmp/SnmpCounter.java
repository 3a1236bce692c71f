package com.fenbetix.protocol.snmp;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

class SnmpCounter extends SynchronizedLong {
    String propertyName;
    ObservableBean observer;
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
            long newValue_ExceedLimit;
            if (newValue_ > MAX_COUNTER)
                newValue_ExceedLimit = newValue_ - 4294967296L;
            else
                newValue_ExceedLimit = newValue_;
            value_ = newValue_ExceedLimit;
            if(newValue_ExceedLimit!=oldValue_)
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
                value_ -= MAX_COUNTER + 1;
            }
            this.observer.firePropertyChange(this.propertyName, new Long(preValue_), new Long(value_));
            return value_;
        }
    }


}
