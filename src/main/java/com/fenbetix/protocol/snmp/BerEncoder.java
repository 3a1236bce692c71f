package com.fenbetix.protocol.snmp;

import com.fenbetix.util.DigitUtil;
import com.fenbetix.util.IntStack;
import com.fenbetix.util.Logger;

import java.math.BigInteger;

/**
 * Writes BER-encoded SNMP data forward into the inherited buffer, starting at offset. Constructed
 * values are opened with beginTaggedBlock or beginSequence and must be closed with endBlock in
 * reverse order. Every opener here is paired with a finally, so the offset stack stays balanced
 * even when encoding throws.
 */
class BerEncoder extends EncoderBase {
    /** Start offsets of the tagged blocks which are still open. */
    private IntStack offsetStack;

    /**
     * Safe offset for snmp encoding. When encoding a PDU with the trim flag set,
     * no further varbinds are started once the offset reaches this value.
     */
    private int maxSafeOffset;

    BerEncoder() {
        offsetStack = new IntStack();
        // Fixed at 80% of the buffer size at construction; for example, a 1500-byte buffer gives
        // 1200.
        maxSafeOffset = (int) (buffer.length * 0.80);
    }

    /**
     * Resets the encoder. The encoder can (and should) be reused rather
     * than create many instances.
     */
    void reset() {
        super.reset();
        // Drops block starts left open by an encode that failed, so the next message starts with
        // an empty stack.
        offsetStack.clear();
    }

    /**
     * Returns pos + 1. Nothing is written when pos is past the end of the buffer.
     */
    private final int writeByteAt(int pos, byte b) throws SnmpBufferOverflowException {
        if (pos < buffer.length) {
            buffer[pos] = b;
            pos += 1;
            return pos;
        } else {
            throw new SnmpBufferOverflowException();
        }
    }

    private final void writeByte(byte b) throws SnmpBufferOverflowException {
        writeByteAt(offset, b);
        offset += 1;
    }

    private int encodeLength(int length) throws SnmpEncodingException {
        return encodeLengthField(length, offset);
    }

    /**
     * Writes a BER length at pos and returns the position after it. Up to 127 it takes one byte,
     * up to 255 it takes 0x81 plus one byte, and otherwise 0x82 plus two bytes, so 300 gives 82 01
     * 2C. Space is checked before the first byte, so a long form is never left half-written.
     */
    private int encodeLengthField(int length, int pos) throws SnmpEncodingException {
        if (length <= 127) {
            pos = writeByteAt(pos, (byte) (length & 0x7f));
            return pos;
        } else if (length <= 255) {
            if (buffer.length - pos >= 2) {
                pos = writeByteAt(pos, (byte) 0x81);
                pos = writeByteAt(pos, (byte) (length & 0xff));
                return pos;
            } else {
                throw new SnmpBufferOverflowException();
            }
        } else if (buffer.length - pos >= 3) {
            pos = writeByteAt(pos, (byte) 0x82);
            pos = writeByteAt(pos, (byte) ((length >>> 8) & 0xff));
            pos = writeByteAt(pos, (byte) (length & 0xff));
            return pos;
        } else {
            throw new SnmpBufferOverflowException();
        }
    }

    int encodeHeader(int tag, int length) throws SnmpEncodingException {
        writeByte((byte) tag);
        return encodeLength(length);
    }

    /**
     * Writes the shortest two's-complement form. For 200 the loop stops at two bytes, 00 C8,
     * keeping the zero byte so the value stays positive. For -1 it shrinks to the single byte FF.
     */
    int encodeIntegerTagged(int tag, int src) throws SnmpEncodingException {
        int mask = 0xFF800000;
        int len = 4;
        // drop leading bytes that only repeat the sign bit
        while (((src & mask) == 0 || (src & mask) == mask) && len > 1) {
            --len;
            src <<= 8;
        }

        offset = encodeHeader(tag, len);

        if ((buffer.length - offset) < len) {
            throw new SnmpBufferOverflowException();
        }
        mask = 0xFF000000;

        while (len-- > 0) {
            writeByte((byte) ((src & mask) >>> 24));
            src <<= 8;
        }
        return offset;
    }

    /**
     * Treats src as unsigned 32-bit. 3000000000 (0xB2D05E00) has its top bit set, so a zero byte
     * is prepended, giving 00 B2 D0 5E 00. 128 becomes 00 80, and 0 becomes 00.
     */
    int encodeLongTagged(int tag, long src) throws SnmpEncodingException {
        int extra = 0;
        int len = 4;
        if (src > Integer.MAX_VALUE) {
            // values above the signed 32-bit range get a leading zero byte
            extra = 1;
            len++;
        }
        while ((src & 0xFF800000L) == 0L && len > 1) {
            len--;
            src <<= 8;
        }

        offset = encodeHeader(tag, len);

        if ((buffer.length - offset) < len) {
            throw new SnmpBufferOverflowException();
        }

        if (extra != 0) {
            writeByte((byte) 0);
            len--;
        }

        while (len-- > 0) {
            writeByte((byte) ((src & 0xFF000000L) >>> 24));
            src <<= 8;
        }
        return offset;
    }

    int encodeBigIntegerTagged(int tag, BigInteger bi) throws SnmpEncodingException {
        // toByteArray already gives minimal big-endian two's complement, so it is copied unchanged
        // as the content.
        byte[] bytes = bi.toByteArray();
        offset = encodeHeader(tag, bytes.length);
        if ((buffer.length - offset) < bytes.length) {
            throw new SnmpBufferOverflowException();
        }

        int i = 0;
        while (i < bytes.length) {
            writeByte(bytes[i++]);
        }
        return offset;
    }

    int encodeEmptyTag(int tag) throws SnmpEncodingException {
        return encodeHeader(tag, 0);
    }

    /**
     * Moves offset past the header but not past the content. The caller must store the returned
     * position into offset, as encodeBytesWithLength does.
     */
    int encodeOctetsTagged(int tag, byte[] bytes, int bytesLen) throws SnmpEncodingException {
        offset = encodeHeader(tag, bytesLen);
        try {
            if ((buffer.length - offset) < bytesLen) {
                throw new SnmpBufferOverflowException();
            }
            System.arraycopy(bytes, 0, buffer, offset, bytesLen);
            return offset + bytesLen;
        } catch (ArrayIndexOutOfBoundsException x) {
            throw new SnmpBufferOverflowException();
        }
    }

    /**
     * An OID with fewer than two arcs is encoded as 0.0, which is the single content byte 00. The
     * first two arcs share one byte, 40 * first + second, so 1.3 gives 43 (0x2B).
     */
    int encodeOidTagged(int tag, int[] src) throws SnmpEncodingException {
        if (buffer.length - offset < 1) {
            throw new SnmpBufferOverflowException();
        }
        beginTaggedBlock(tag);
        try {
            int pos = 0;
            long id;
            if (src.length < 2) {
                src = new int[2];
                src[0] = 0;
                src[1] = 0;
            }

            if (src[0] < 0 || src[0] > 2) {
                throw new SnmpEncodingException("Invalid Object Identifier");

            } else if (src[1] < 0 || src[1] > 40)
                throw new SnmpEncodingException("Invalid Object Identifier");
            else {
                writeByte((byte) (src[0] * 40 + src[1]));

                pos = 2;
                while (pos < src.length) {
                    // Arcs are read as unsigned 32-bit, so negative ints encode as values up to
                    // 4294967295.
                    id = ((long) src[pos++]) & 0xffffffffL;
                    if (id < 127) {
                        if (buffer.length - offset < 1) {
                            throw new SnmpBufferOverflowException();
                        }
                        writeByte((byte) id);
                        continue;

                    }

                    // Larger arcs are written base 128, most significant group first, with 0x80
                    // set on every byte but the last. For 200 the top group has mask 0x3F80 and
                    // shift 7, giving 81 48.
                    int mask = 0;
                    int shift = 0;
                    int testMask = 0x7f;
                    int bits = 0;
                    // find the highest non-empty 7-bit group
                    while (testMask != 0) {
                        if ((id & testMask) != 0) {
                            mask = testMask;
                            shift = bits;
                        }
                        // The int mask overflows after five steps, leaving 0xF0000000 as the top
                        // group and then 0, which ends the loop.
                        testMask <<= 7;
                        bits += 7;
                    }

                    while (mask != 0x7f) {
                        if (buffer.length - offset < 1) {
                            throw new SnmpBufferOverflowException();
                        }
                        writeByte((byte) (((id & mask) >>> shift) | 0xffffffffffffff80L));
                        mask >>>= 7;
                        shift -= 7;
                        if (mask == 0x1E00000) {
                            // the top group holds only four bits; widen the next one to seven
                            mask = 0xFE00000;
                        }
                    }
                    if (buffer.length - offset < 1) {
                        throw new SnmpBufferOverflowException();
                    }
                    writeByte((byte) (id & mask));

                }
            }
        } finally {
            // Runs on error too, so the OID's stack entry is always removed.
            endBlock();
        }
        return offset;
    }

    int encodeIntegerValue(int i) throws SnmpEncodingException {
        return offset = encodeIntegerTagged(2, i);
    }

    int encodeInt(SnmpInt n) throws SnmpEncodingException {
        return offset = encodeIntegerValue(n.getValue());
    }

    int encodeBigInteger(BigInteger v) throws SnmpEncodingException {
        v.clearBit(65);
        // 70 is the Counter64 application tag. A value with bit 63 set gains a leading zero byte
        // from toByteArray.
        return offset = encodeBigIntegerTagged(70, v);
    }

    int encodeCounter64(SnmpCounter64 n) throws SnmpEncodingException {
        return offset = encodeBigInteger(n.getValue());
    }

    int encodeUInt(SnmpUInt n) throws SnmpEncodingException {
        return offset = encodeLongTagged(66, n.getValue());
    }

    int encodeTimeTicks(SnmpTimeTicks n) throws SnmpEncodingException {
        return offset = encodeLongTagged(67, n.getValue());
    }

    int encodeGauge32(SnmpGauge32 n) throws SnmpEncodingException {

        // Shares application tag 66 with encodeUInt, so Gauge32 and SnmpUInt produce identical
        // bytes.
        return offset = encodeLongTagged(66, n.getValue());
    }

    int encodeCounter32(SnmpCounter32 n) throws SnmpEncodingException {
        return offset = encodeLongTagged(65, n.getValue());
    }

    int encodeEndOfMibView(EndOfMibView n) throws SnmpEncodingException {
        return offset = encodeHeader(130, 0);

    }

    int encodeNoSuchInstance(NoSuchInstance n) throws SnmpEncodingException {

        return offset = encodeHeader(129, 0);

    }

    int encodeNoSuchObject(NoSuchObject n) throws SnmpEncodingException {

        return offset = encodeHeader(128, 0);
    }

    int encodeNull() throws SnmpEncodingException {
        // NULL data type encoded as 2-byte 0x0500
        return offset = encodeEmptyTag(5);
    }

    int encodeNullValue(SnmpNull val) throws SnmpEncodingException {
        // NULL data type encoded as 2-byte 0x0500
        return encodeNull();
    }

    /**
     * Copies the first size bytes of src with no tag or length. A size above src.length is
     * reported as an overflow.
     */
    int writeRawBytes(byte[] src, int size) throws SnmpEncodingException {
        if (size <= src.length) {
            System.arraycopy(src, 0, buffer, offset, size);
            offset += size;
            return offset;
        } else {
            throw new SnmpBufferOverflowException();
        }
    }

    int encodeOctets(byte[] src) throws SnmpEncodingException {

        return encodeBytesTagged(4, src);
    }

    int encodeBytesTagged(int tag, byte[] src) throws SnmpEncodingException {
        return encodeBytesWithLength(tag, src, src.length);
    }

    int encodeBytesWithLength(int tag, byte[] src, int size) throws SnmpEncodingException {
        // A null src is rejected before anything is written.
        if (src == null) {
            throw new SnmpEncodingException("No data in octet string");
        } else {
            return offset = encodeOctetsTagged(tag, src, size);
        }
    }

    int encodeOctetString(SnmpOctetString s) throws SnmpEncodingException {
        return encodeBytesTagged(4, s.getValue());
    }

    int encodeIpAddress(SnmpIpAddress a) throws SnmpEncodingException {
        return encodeBytesTagged(64, a.getValue());
    }

    int encodeOpaque(SnmpOpaque o) throws SnmpEncodingException {

        return encodeBytesTagged(68, o.getValue());

    }

    int encodeBits(SnmpBits b) throws SnmpEncodingException {
        return encodeBytesTagged(4, b.getValue());
    }

    int encodeOid(int[] oid) throws SnmpEncodingException {
        return offset = encodeOidTagged(6, oid);
    }

    int encodeOidObject(SnmpOID oid) throws SnmpEncodingException {
        // encode an SNMP Object ID
        return encodeOid(oid.getValue());

    }

    /**
     * Fields are written in a fixed order: enterprise, agent address, generic trap, specific trap,
     * timestamp, then the varbind list.
     */
    int encodeV1Trap(SnmpV1Trap t) throws SnmpEncodingException {
        beginTaggedBlock(-92);
        try {
            encodeOidObject(t.enterprise);
            encodeIpAddress(t.agentAddress);
            encodeIntegerValue(t.genericTrap);
            encodeIntegerValue(t.specificTrap);
            encodeTimeTicks(new SnmpTimeTicks(t.timestamp));
            beginSequence();
            try {
                int varbindCount = t.getVarBindCount();
                for (int i = 0; i < varbindCount; i++) {
                    encodeVarBind(t.getVarBind(i));
                }

            } finally {
                endBlock();
            }
        } finally {
            endBlock();
        }
        return offset;
    }

    int encodeVarBind(SnmpVarBind vb) throws SnmpEncodingException {
        // encoding a varbind requires encoding its name and value
        // and the total sequence would be the length of both element
        // and the header
        beginSequence();
        try {
            encodeOidObject(vb._name);
            // The value encodes itself by calling back into this encoder, so each data type picks
            // its own tag.
            vb.getValue().encode(this);
        } finally {
            endBlock();
        } // end of varbind
        return offset;
    }

    void beginSequence() throws SnmpEncodingException {
        beginTaggedBlock(48);
    }

    void beginTaggedBlock(int tag) throws SnmpEncodingException {
        // one-byte placeholder length, patched when the block ends
        offset = encodeHeader(tag, 15);
        // The pushed offset is the first content byte. The placeholder length byte sits just
        // before it, at offset - 1.
        offsetStack.push(offset);
        // store the offset for length calculations in endBlock
    }

    // To end a sequence, the difference of the current written position
    // and the sequence starting position needs to be known
    void endBlock() throws SnmpEncodingException {

        // The pop happens before the length is written, so the stack entry is gone even if
        // finalizing throws.
        finalizeBlockLength(offsetStack.pop());
    }

    // Writes the final length of the block starting at blockStart, moving
    // its content when the length needs more than the placeholder byte
    private void finalizeBlockLength(int blockStart) throws SnmpEncodingException {
        int totalLength = offset - blockStart;
        // need to find out how many bytes are required to encode the length
        int offsetDiff;
        if (totalLength <= 127) {
            // single byte length field
            encodeLengthField(totalLength, blockStart - 1);
            // don't really need to move the data
            return;
        } else if (totalLength <= 255) {
            // two-byte length field
            offsetDiff = 1;
        } else {
            // three-byte length field
            offsetDiff = 2;
        }

        // one or two more bytes are needed,
        // move the data first
        int from = offset + offsetDiff;
        // Enclosing blocks started earlier, so the shift never moves their recorded starts. For
        // example, a 200-byte body shifts right by one and gets the length 81 C8.
        if (from <= buffer.length) {
            from = offset - 1;
            // Copies from the last byte backwards because source and target overlap; a forward
            // copy would overwrite bytes not yet moved.
            while (from >= blockStart) {
                buffer[from + offsetDiff] = buffer[from];
                from--;
            }
            encodeLengthField(totalLength, blockStart - 1);
            offset += offsetDiff;
        } else {
            throw new SnmpBufferOverflowException("Buffer overflow: offset=" + (offset + offsetDiff) + ", data length=" + buffer.length);
        }
    } // end of finalizeBlockLength(int)

    int encodePdu(SnmpPdu pdu) throws SnmpEncodingException {
        return encodePduWithFlag(pdu, false);
    }

    /**
     * When trim is true, varbinds are dropped from the end instead of failing. Encoding stops
     * once offset reaches maxSafeOffset, and a varbind that overflows is rewound away. Returns 0
     * when the flag is false or all varbinds fit, i + 1 when stopping at the safe offset before
     * varbind i, and i when varbind i overflowed.
     */
    int encodePduWithFlag(SnmpPdu pdu, boolean trim) throws SnmpEncodingException {
        int ret = 0;
        // encoding a pdu requires encoding the following elements
        // pdu type
        // request id
        // error status
        // error index
        // varbindlist -- encoding a varbind list also requires encoding
        // the tag and length of the entire varbind list
        // finally the length of the pdu which requires working backwards
        // from the last byte since we need to know the length of the
        // varbind list and that is what we can't find out until all the
        // varbinds are encoded

        beginTaggedBlock((byte) pdu.getCommand());
        try {
            encodeIntegerValue(pdu.requestId);
            encodeIntegerValue(pdu.errorStatus);
            encodeIntegerValue(pdu.errorIndex);
            // encode list start identifier (sequence)
            beginSequence();
            try {
                int cnt = pdu.getVarBindCount();
                int varBindStart = offset;
                for (int i = 0; i < cnt; i++) {
                    SnmpVarBind vb = pdu.getVarBind(i);
                    if (trim) {
                        if (offset >= maxSafeOffset) {
                            Logger.debug("Offset reach max safe capcity", offset);
                            ret = i + 1;
                            break;
                        }
                        try {
                            encodeVarBind(vb);
                        } catch (SnmpBufferOverflowException ex) {
                            // drop the partially written varbind
                            Logger.debug("SnmpBufferOverflowException occured. offset:" + offset + ", varbinds=" + i);
                            // The finally in encodeVarBind has already popped its block, so
                            // rewinding offset leaves the stack balanced. The list then closes
                            // after the last complete varbind.
                            offset = varBindStart;
                            ret = i;
                            break;
                        }
                        varBindStart = offset;
                    } else {
                        encodeVarBind(vb);
                    }
                }

            } finally {
                endBlock();
            }
        } finally {
            endBlock();
        } // end of pdu
        return ret;
    }

    int encodeMessage(SnmpPdu pdu, int snmpVersion, String readCommunity, String writeCommunity) throws SnmpEncodingException {
        return encodeMessageWithFlag(pdu, snmpVersion, readCommunity, writeCommunity, false);
    }

    /**
     * Returns the trim count from encodePduWithFlag, not an offset. The outer sequence is closed
     * in finally after that value is computed. trim is passed through to encodePduWithFlag.
     */
    int encodeMessageWithFlag(SnmpPdu pdu, int snmpVersion, String readCommunity, String writeCommunity, boolean trim) throws SnmpEncodingException {
        boolean isV3 = (snmpVersion == 3);

        beginSequence(); // encloses the entire message
        try {
            // For version 3 the message holds only the context engine id, the context name, then
            // the PDU. Null context fields are replaced with empty values and stored back into
            // pdu.
            if (isV3) {
                // encode the scoped pdu
                if (pdu.contextEngineId == null)
                    pdu.contextEngineId = new byte[0];
                if (pdu.contextName == null)
                    pdu.contextName = "";
                encodeBytesTagged(4, pdu.contextEngineId);
                encodeBytesTagged(4, DigitUtil.toBytes(pdu.contextName));

                return encodePduWithFlag(pdu, trim);
            } else {
                // Non-v3 messages carry snmpVersion exactly as given.
                encodeIntegerValue(snmpVersion);

            }
            // For command -93, the writeCommunity argument fills the octet-string slot in place of
            // readCommunity.
            if (pdu.getCommand() == -93) {
                if (writeCommunity == null)
                    writeCommunity = "";
                SnmpOctetString community = new SnmpOctetString(writeCommunity);
                encodeOctetString(community);
                return encodePduWithFlag(pdu, trim);
            }
            // encode snmp community
            if (readCommunity == null)
                readCommunity = "";
            SnmpOctetString community = new SnmpOctetString(readCommunity);
            encodeOctetString(community);
            return encodePduWithFlag(pdu, trim);
        } finally {
            endBlock(); // encloses the entire message
        }
    }

    int encodeTrapMessage(SnmpV1Trap trap, String communityString) throws SnmpEncodingException {
        beginSequence();
        try {
            // trap is always sent over snmp version 1 protocol
            encodeIntegerValue(0);
            // encode snmp community
            SnmpOctetString community = new SnmpOctetString(communityString);
            encodeOctetString(community);
            encodeV1Trap(trap);
        } finally {
            endBlock();
        }

        // Returns the offset after the message, unlike encodeMessage, which returns a trim count.
        return offset;
    }

}
