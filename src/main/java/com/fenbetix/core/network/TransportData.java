/*
 * Holds a byte array plus a count of how many leading bytes are valid. The array may be longer
 * than the count, as when a reader fills a default 16384-byte buffer only partly.
 */
package com.fenbetix.core.network;

import java.io.Serializable;

/**
  * TransportData contains data bytes to be transported,
  * storage of incoming and outgoing packet.
  */

public class TransportData implements Serializable
{
    protected byte[] _data;
    protected int _length;
    /** Default size of byte buffer */
    public final static int DEFAULT_BUF_SIZE = 16384;
	 public static boolean debugEnabled = false;

    public TransportData()
    {
        this(DEFAULT_BUF_SIZE);
    }

    public TransportData(int size)
    {
        _data = new byte[size];
        // A new buffer starts with every byte counted as valid, so readers must call setLength
        // after a partial fill.
        _length = size;
    }

    public TransportData(byte[] data, int len)
    {
        _data = data;
        _length = len;
    }

    public TransportData(byte[] data)
    {
        this(data, data.length);
    }

    public TransportData(String _string)
    {
        this(_string.getBytes());
    }

    public void setLength(int len)
    {
        _length = len;
    }

    public int getLength()
    {
        return _length;
    }

    public void setData(byte[] data)
    {
        _data = data;
    }

    public byte[] getData()
    {
        return _data;
    }

}
