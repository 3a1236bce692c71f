package com.fenbetix.protocol.snmp;

/**
 * The buffer and position shared by BerEncoder and BerDecoder.
 */
class EncoderBase {

    byte[] buffer;
    int offset;

    EncoderBase() {
        // A fixed 65535-byte buffer per encoder, reused after reset.
        buffer = new byte[65535];
        offset = 0;
    }

    /**
     * Starts over at the beginning of the buffer.
     */
    void reset() {
        offset = 0;
    }

    /**
     * A new array of exactly the bytes written.
     */
    byte[] getEncoded() {
        // A copy, so writes after reset do not change it.
        byte[] b = new byte[offset];
        System.arraycopy(buffer, 0, b, 0, offset);
        return b;
    }

    /**
     * The number of bytes written.
     */
    int getEncodedLength() {
        return offset;
    }
}
