/*
 * Decodes BER-encoded SNMP messages held in a byte array, reading forward from the inherited
 * offset. readPdu is the entry point: it reads the outer SEQUENCE, the version and the community,
 * then peeks at the PDU tag and hands off to readSnmpPdu or readTrapV1. Both of those read a
 * varbind list through readVarBind and readValue. Every element read starts with readHeaderLength,
 * which stores the element's tag in the shared tag field and returns its content length, so a
 * caller must check tag before the next read overwrites it.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.TransportData;
import com.fenbetix.util.Logger;

import java.math.BigInteger;

/**
 * BER解码
 */
class BerDecoder extends EncoderBase
{
    /**
     * Count of valid bytes in buffer. readByte stops here rather than at buffer.length, so bytes
     * past this point are never decoded even when the array is longer.
     */
    int     length;
    /**
     * Tag byte from the most recent readHeaderLength call, kept signed, so a context tag such as
     * 0xA0 is stored as -96.
     */
    byte    tag;

    /**
     * readValue returns these single shared instances for the three exception tags, so every
     * varbind that carries one of these markers refers to the same object.
     */
    private static final SnmpDataType END_OF_MIB_VIEW = new EndOfMibView();
    private static final SnmpDataType NO_SUCH_INSTANCE = new NoSuchInstance();
    private static final SnmpDataType NO_SUCH_OBJECT = new NoSuchObject();

    BerDecoder(TransportData data)
    {
        // Decodes the bytes from index 0 up to getLength of the transport data.
        this(data.getData(), data.getLength());
    }

    /**
     * buf is stored by reference, not copied, and len becomes the readByte bound.
     */
    BerDecoder(byte[] buf, int len)
    {
        this.buffer = buf;
        this.length = len;
    }

    /**
     * Zeroing length means every later readByte throws until a new length is set.
     */
    void reset()
    {
        super.reset();
        this.length = 0;
        this.tag = 0;
    }

    /**
     * Returns a definite BER length. A single byte below 0x80 is the length itself. 0x81, 0x82 and
     * 0x84 are followed by one, two or four length octets. For example, 82 01 2C gives (1 << 8) |
     * 0x2C = 300. Any other octet count, including 0x80 for the indefinite form, reaches the final
     * throw.
     */
    int readLength()
            throws SnmpDecodingException
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        int j = this.buffer.length - this.offset;
        if (controlFlag == 0)
        {
            if (j < 1) {
                throw new SnmpDecodingException("Buffer underflow error");
            }
            j = readByte();
        }
        // readByte returns a signed byte, so 0x81 arrives as -127; highBit is nonzero exactly when the
        // high bit was set.
        int highBit = j & 0xFFFFFF80;
        if (controlFlag == 0)
        {
            j = (byte) (j & 0x7F);
            // short form: the byte itself is the length
            if (highBit == 0)
            {
                return toUnsigned((byte) j);
            }
        }
        // long form: the low 7 bits give the number of length octets
        if (controlFlag == 0)
        {
            if (j == 1)
            {
                j = this.buffer.length - this.offset;
                if (controlFlag == 0)
                {
                    if (j < 1) {
                        throw new SnmpDecodingException("Buffer underflow error");
                    }
                    j = toUnsigned(readByte());
                }
                if (controlFlag == 0) {
                    return j;
                }
            }
        }
        if (controlFlag == 0)
        {
            if (j == 2)
            {
                j = this.buffer.length - this.offset;
                if (controlFlag == 0)
                {
                    if (j < 2) {
                        throw new SnmpDecodingException("Buffer underflow error");
                    }
                    j = toUnsigned(readByte()) << 8;
                    j |= toUnsigned(readByte());
                }
                if (controlFlag == 0) {
                    return j;
                }
            }
        }
        if (controlFlag == 0)
        {
            if (j == 4)
            {
                j = this.buffer.length - this.offset;
                if (controlFlag == 0)
                {
                    if (j < 4) {
                        throw new SnmpDecodingException("Buffer underflow error");
                    }
                    // The two high-order octets are read and discarded, so only the low 16 bits
                    // are returned; for example, 84 00 00 01 00 gives 256.
                    readByte();
                    readByte();
                    j = toUnsigned(readByte()) << 8;
                    j |= toUnsigned(readByte());
                }
                if (controlFlag == 0) {
                    return j;
                }
            }
        }
        throw new SnmpDecodingException(new StringBuffer().append("Invalid ASN.1 length: ").append(j).toString());
    }

    /**
     * True when the low five bits of the tag are all ones (31), the BER marker for a multi-byte
     * tag number. For example, 0x1F and 0xBF both match.
     */
    private static boolean isLongTag(byte tagByte)
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        int j = tagByte & 0x1F;
        if (controlFlag == 0) {
            j = j == 31 ? 1 : 0;
        }
        return (j & 0x1) != 0;
    }

    /**
     * Reads one tag byte into tag, rejects multi-byte tag numbers, then returns the content length
     * and leaves offset on the first content byte. For example, 02 01 05 sets tag to 2, returns 1
     * and leaves offset on the 05 byte.
     */
    int readHeaderLength()
            throws SnmpDecodingException
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        int j = this.buffer.length - this.offset;
        if (controlFlag == 0)
        {
            if (j < 1) {
                throw new SnmpDecodingException("Insufficent buffer length");
            }
            this.tag = readByte();
            j = isLongTag(this.tag) ? 1 : 0;
        }
        if (controlFlag == 0)
        {
            if (j != 0) {
                throw new SnmpDecodingException("Buffer underflow error");
            }
            j = readLength();
        }
        return j;
    }

    /**
     * Decodes up to four content bytes as a big-endian two's-complement value. Starting from -1
     * when the sign bit is set gives sign extension. For example, FF 38 becomes (-1 << 8) | 0xFF =
     * -1, then (-1 << 8) | 0x38 = -200.
     */
    int readInt()
            throws SnmpDecodingException
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        int len = readHeaderLength();
        if (controlFlag == 0)
        {
            if (this.buffer.length - this.offset < len) {
                throw new SnmpDecodingException("Buffer underflow error");
            }
            if (len > 4) {
                throw new SnmpDecodingException("Integer too large: cannot decode");
            }
        }
        else if (this.buffer.length - this.offset > len) {
            throw new SnmpDecodingException("Integer too large: cannot decode");
        }
        int value = 0;
        int signBit = this.buffer[this.offset] & 0xFFFFFF80;
        if (controlFlag == 0)
        {
            // a set high bit in the first byte means a negative value
            if (signBit == -128) {
                value = -1;
            }
            while (len-- > 0)
            {
                // Each step shifts in one more unsigned byte, so the first byte read ends up most
                // significant.
                value = value << 8 | toUnsigned(readByte());
            }
        }
        return value;
    }

    /**
     * Allows five content bytes because an unsigned value with its top bit set is encoded with a
     * leading 00, as in 00 FF FF FF FF. The final mask keeps 32 bits, so a sign-extended FF
     * becomes 4294967295 instead of -1.
     */
    long readUnsigned32()
            throws SnmpDecodingException
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        int len = readHeaderLength();
        if (controlFlag == 0)
        {
            if (this.buffer.length - this.offset < len) {
                throw new SnmpDecodingException("Buffer underflow error");
            }
            if (len > 5) {
                throw new SnmpDecodingException("Integer too large: cannot decode");
            }
        }
        else if (this.buffer.length - this.offset > len) {
            throw new SnmpDecodingException("Integer too large: cannot decode");
        }
        long value = 0L;
        int signBit = this.buffer[this.offset] & 0xFFFFFF80;
        if (controlFlag == 0)
        {
            if (signBit == -128) {
                value = -1L;
            }
            while (len-- > 0)
            {
                value = value << 8 | toUnsignedLong(readByte());
            }
        }
        return value & 0xFFFFFFFFL;
    }

    /**
     * Used for Counter64, so up to nine bytes are allowed: a leading 00 plus eight value bytes.
     * The BigInteger byte-array constructor reads big-endian two's complement, so 00 followed by
     * eight FF bytes gives 2^64 - 1. That constructor throws NumberFormatException on an empty
     * array, which the zero-length check turns into a decoding error.
     */
    BigInteger readBigInteger()
            throws SnmpDecodingException
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        int len = readHeaderLength();
        if (controlFlag == 0)
        {
            if (this.buffer.length - this.offset < len) {
                throw new SnmpDecodingException("Buffer underflow error");
            }
            if (len > 9) {
                throw new SnmpDecodingException("Integer too large: cannot decode");
            }
            // an integer has at least one content byte
            if (len == 0) {
                throw new SnmpDecodingException("Integer of length 0: cannot decode");
            }
        }
        else if (this.buffer.length - this.offset > len) {
            throw new SnmpDecodingException("Integer too large: cannot decode");
        }
        byte[] bytes = new byte[len];
        int k = 0;
        while (k < len)
        {
            bytes[k] = readByte();
            k++;
            if (controlFlag != 0) {
                break;
            }
        }
        return new BigInteger(bytes);
    }

    /**
     * NULL and the three exception markers carry no content. For example, 05 00 passes and leaves
     * offset two bytes further on, while any nonzero length is rejected.
     */
    void readNull()
            throws SnmpDecodingException
    {
        int len = readHeaderLength();
        if (len != 0) {
            throw new SnmpDecodingException("Malformed ASN.1 Type");
        }
    }

    /**
     * Returns a new array holding the content bytes and moves offset past them. A zero length
     * yields an empty array. For example, 04 03 61 62 63 returns three bytes.
     */
    byte[] readOctets()
            throws SnmpDecodingException
    {
        int len = readHeaderLength();
        int j = this.length - this.offset;
        if (SnmpEncodingException.controlFlag == 0) {
            if (len < 0 || j < len) {
                throw new SnmpDecodingException(new StringBuffer().append("Insufficent buffer length. buf size:").append(this.buffer.length).append(", offset:").append(this.offset).append(", length:").append(len).toString());
            }
            j = len;
        }
        byte[] bytes = new byte[j];
        try
        {
            // An out-of-range copy is reported as SnmpDecodingException, so callers only have to
            // handle one exception type.
            System.arraycopy(this.buffer, this.offset, bytes, 0, len);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new SnmpDecodingException("Buffer underflow exception");
        }
        this.offset += len;
        return bytes;
    }

    /**
     * Accepts the version field values 0 to 3. In SNMP these are 0 for v1, 1 for v2c and 3 for v3;
     * 2 is accepted as well.
     */
    boolean isSupportedVersion(int version)
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        if (controlFlag == 0) {
            if ((version >= 0) && (version <= 3) ) {
                version = 1;
            } else {
                version = 0;
            }
        }
        return (version & 0x1) != 0;
    }

    int[] readOid()
            throws SnmpDecodingException
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        int remaining = readHeaderLength();
        int k = this.length - this.offset;
        if (controlFlag == 0)
        {
            if (remaining < 0 || k < remaining) {
                throw new SnmpDecodingException("Buffer underflow error");
            }
            if (remaining == 0)
            {
                int[] empty = new int[2];
                empty[1] = 0;
                empty[0] = 0;
                return empty;
            }
            k = 0;
        }
        int[] oid = new int[remaining + 1];
        remaining--;
        // the first byte holds the first two sub-identifiers
        int first = toUnsigned(readByte());
        oid[(k++)] = (first / 40);
        oid[(k++)] = (first % 40);
        int count = k;
        while (remaining > 0)
        {
            if (controlFlag != 0) {
                count = 0;
                break;
            }
            int subId = 0;
            boolean last = false;
            // Sub-identifiers are base 128, and a set high bit means another byte follows. For
            // example, 86 48 gives (6 << 7) | 0x48 = 840.
            do
            {
                // Running out of content while the continuation bit is still set means the OID is
                // truncated.
                if (remaining <= 0) {
                    throw new SnmpDecodingException("Malformed ASN.1 OID");
                }
                remaining--;
                byte b = readByte();
                subId = subId << 7 | b & 0x7F;
                if ((b & 0xFFFFFF80) == 0) {
                    last = true;
                }
            } while (!last);
            oid[(k++)] = subId;
            count = k;
        }
        if (controlFlag == 0) {
            if (count == oid.length) {
                return oid;
            }
        }
        // Multi-byte sub-identifiers leave unused slots at the end, so the array is cut down to
        // the decoded count.
        int[] trimmed = new int[count];
        System.arraycopy(oid, 0, trimmed, 0, k);
        return trimmed;
    }

    /**
     * With pduOnly set, reads a bare PDU with no message wrapper. Otherwise it expects a SEQUENCE
     * (0x30 = 48) whose advertised length fits in the bytes left before length. On a mismatch it
     * logs the sizes and a hex dump of the buffer before throwing.
     */
    SnmpDataType readPdu(boolean pduOnly)
            throws SnmpDecodingException
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        int j = pduOnly ? 1 : 0;
        if (controlFlag == 0)
        {
            if (pduOnly) {
                return readSnmpPdu();
            }
            j = readHeaderLength();
        }
        int k = this.tag;
        int m = 48;
        if (controlFlag == 0)
        {
            if (k != m) {
                throw new SnmpDecodingException("Invalid SNMP ASN.1 type");
            }
            k = j;
            m = this.length - this.offset;
        }
        if (k > m)
        {
            Logger.error(new StringBuffer().append("advertised length=").append(j).append(", length=").append(this.length).append(", offset=").append(this.offset).toString());
            Logger.hexDump(this.buffer, 0, this.length);
            throw new SnmpDecodingException("Corrupted UDP packet.");
        }
        int version = readInt();
        if (controlFlag == 0) {
            if (!isSupportedVersion(version)) {
                throw new SnmpDecodingException("Unsupported SNMP version");
            }
        }
        byte[] communityBytes = readOctets();
        // new String(byte[]) decodes the community with the platform default charset.
        String community = new String(communityBytes);
        // peek at the PDU tag without consuming it
        int savedOffset = this.offset;
        readHeaderLength();
        this.offset = savedOffset;
        // tag still holds the peeked PDU tag, and because offset was restored, the chosen reader
        // reads that header again itself.
        byte b = this.tag;
        int trapTag = -93;
        if (controlFlag == 0)
        {
            // These are the signed values of the standard PDU tags 0xA3, 0xA0, 0xA1, 0xA2, 0xA6,
            // 0xA7, 0xA8 and 0xA5. The SNMPv1 Trap tag 0xA4 (-92) is handled separately below.
            if ((-93 == b) || (-96 == b) || (-95 == b) || (-94 == b) || (-90 == b) || (-89 == b) || (-88 == b) || (-91 == b))
            {
                SnmpPdu pdu = readSnmpPdu();
                pdu.version = version;
                pdu.community = community;
                return pdu;
            }
            trapTag = -92;
        }
        if (trapTag == b)
        {
            SnmpV1Trap trap = readTrapV1();
            // Unlike the other PDU types, the v1 trap is not given the decoded version.
            trap.community = community;
            return trap;
        }
        throw new SnmpDecodingException("No matching PDU type found");
    }

    /**
     * Chooses the object class from the tag: 0xA7 gives SnmpTrap, 0xA6 gives SnmpInform and
     * anything else gives a plain SnmpPdu. The raw signed tag is kept in command. Three INTEGERs
     * follow, then the varbind list, which must be a SEQUENCE.
     */
    SnmpPdu readSnmpPdu()
            throws SnmpDecodingException
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        readHeaderLength();
        byte b = this.tag;
        SnmpPdu pdu;
        int m = -89;
        if ((controlFlag == 0) && (m == b)) {
            pdu = new SnmpTrap();
        } else {
            if (controlFlag == 0) {
                m = -90;
            }
            if (m == b) {
                pdu = new SnmpInform();
            } else {
                pdu = new SnmpPdu();
            }
        }
        pdu.command = b;
        pdu.requestId = readInt();
        pdu.errorStatus = readInt();
        pdu.errorIndex = readInt();
        int remaining = readHeaderLength();
        int k = this.tag;
        if (controlFlag == 0)
        {
            if (k != 48) {
                throw new SnmpDecodingException("Invalid SNMP variable list");
            }
            k = this.offset;
        }
        SnmpVarBind varBind = null;
        pdu.removeAllVarBinds();
        // For example, a list length of 20 with varbinds of 12 and 8 bytes goes 20, 8, 0 and then
        // stops.
        while (remaining > 0)
        {
            varBind = readVarBind();
            // remaining counts the list bytes still unread; each varbind subtracts everything it consumed,
            // its own header included.
            remaining -= this.offset - k;
            k = this.offset;
            if (controlFlag != 0) {
                return pdu;
            }

            pdu.addVarBind(varBind);

            // Only the exception types 128, 129 and 130 reach the flag below. Every other type
            // continues the loop, so hasExceptionValue is set if any varbind carries such a
            // marker.
            int type = varBind.getValue().getType();
            if ((controlFlag == 0) || (type == 130))
            {
                if (controlFlag == 0)
                {
                    if (type != 129) {
                        if (controlFlag == 0)
                        {
                            if (type != 128) {
                                if (type != 130) {
                                    continue;
                                }
                            }
                        }
                    }
                }
                pdu.hasExceptionValue = true;
            }
            if (controlFlag != 0) {
                break;
            }
        }
        return pdu;
    }

    /**
     * Reads the SNMPv1 trap layout: enterprise OID, agent address, generic trap number, specific
     * trap number and an unsigned timestamp, then the varbind list. The trap's own length is
     * replaced by the list length, which then drives the loop.
     */
    SnmpV1Trap readTrapV1()
            throws SnmpDecodingException
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        SnmpV1Trap trap = new SnmpV1Trap();
        int remaining = readHeaderLength();
        byte b = this.tag;
        int m = -92;
        if (controlFlag == 0)
        {
            if (m != b) {
                throw new SnmpDecodingException("Invalid SNMP command, Not a Trap");
            }
            trap.enterprise = new SnmpOID(readOid());
            // readOctets does not check the tag, so the address is taken as raw content bytes
            // whatever its tag is.
            trap.agentAddress = new SnmpIpAddress(readOctets());
            trap.genericTrap = readInt();
            trap.specificTrap = readInt();
            trap.timestamp = readUnsigned32();
            remaining = readHeaderLength();
            m = this.tag;
        }
        int k = m;
        if (controlFlag == 0)
        {
            if (m != 48) {
                throw new SnmpDecodingException("Invalid SNMP variable list");
            }
            k = this.offset;
        }
        SnmpVarBind varBind = null;
        trap.removeAllVarBinds();
        while (remaining > 0)
        {
            varBind = readVarBind();
            remaining -= this.offset - k;
            k = this.offset;
            if (controlFlag != 0) {
                return trap;
            }
            trap.addVarBind(varBind);
            if (controlFlag != 0) {
                break;
            }
        }
        return trap;
    }

    /**
     * Each varbind is a SEQUENCE holding an OID followed by a value. The value's type byte is read
     * directly from buffer[offset] before readValue's own reads consume that header.
     */
    SnmpVarBind readVarBind()
            throws SnmpDecodingException
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        SnmpVarBind varBind = new SnmpVarBind();
        int j = readHeaderLength();
        byte b = this.tag;
        int k = this.buffer.length - this.offset;
        if (controlFlag == 0)
        {
            if (k < j) {
                throw new SnmpDecodingException("Buffer underflow error");
            }
            k = b;
            j = 48;
        }
        if (k != j) {
            throw new SnmpDecodingException("Invalid ASN.1 type");
        }
        varBind._name = new SnmpOID(readOid());
        varBind._value = readValue(this.buffer[this.offset]);
        return varBind;
    }

    /**
     * Copies everything from offset up to length and moves offset to length, so any readByte after
     * this call throws.
     */
    byte[] readRemainingBytes()
    {
        int len = this.length - this.offset;
        byte[] bytes = new byte[len];
        System.arraycopy(this.buffer, this.offset, bytes, 0, len);
        this.offset += len;
        return bytes;
    }

    void readIntValue(SnmpInt value)
            throws SnmpDecodingException
    {
        value.setValue(readInt());
    }

    void readUnsignedValue(SnmpUInt value)
            throws SnmpDecodingException
    {
        value.setValue(readUnsigned32());
    }

    void readCounter64Value(SnmpCounter64 value)
            throws SnmpDecodingException
    {
        value.setValue(readBigInteger());
    }

    void readOctetStringValue(SnmpOctetString value)
            throws SnmpDecodingException
    {
        value.setValue(readOctets());
    }

    /**
     * BITS shares the octet-string decoding, and the raw bytes are passed on unchanged.
     */
    void readBitsValue(SnmpBits value)
            throws SnmpDecodingException
    {
        value.setValue(readOctets());
    }

    void readOidValue(SnmpOID value)
            throws SnmpDecodingException
    {
        value.setValue(readOid());
    }

    /**
     * The value object is left untouched; only the zero content length is checked.
     */
    void readNullValue(SnmpNull value)
            throws SnmpDecodingException
    {
        readNull();
    }

    /**
     * Maps the unsigned tag byte to a value type. For example, 41 02 01 00 has tag 65 and produces
     * an SnmpCounter32 holding (1 << 8) | 0 = 256. Application tags 64 to 68 and 70 are IpAddress,
     * Counter32, Gauge32, TimeTicks, Opaque and Counter64. Tags 128 to 130 are the exception
     * markers and must have no content.
     */
    private SnmpDataType readValue(byte typeByte)
            throws SnmpDecodingException
    {
        int type = toUnsigned(typeByte);
        SnmpDataType value;
        switch (type) {
            case 2:
                value = new SnmpInt();
                readIntValue((SnmpInt) value);
                break;
            case 4:
                value = new SnmpOctetString();
                readOctetStringValue((SnmpOctetString) value);
                break;
            case 6:
                value = new SnmpOID();
                readOidValue((SnmpOID) value);
                break;
            case 5:
                value = new SnmpNull();
                readNullValue((SnmpNull) value);
                break;
            case 65:
                value = new SnmpCounter32();
                readUnsignedValue((SnmpCounter32) value);
                break;
            case 66:
                value = new SnmpGauge32();
                readUnsignedValue((SnmpGauge32) value);
                break;
            case 67:
                value = new SnmpTimeTicks();
                readUnsignedValue((SnmpTimeTicks) value);
                break;
            case 68:
                value = new SnmpOpaque();
                readOctetStringValue((SnmpOpaque) value);
                break;
            case 64:
                value = new SnmpIpAddress();
                readOctetStringValue((SnmpIpAddress) value);
                break;
            case 3:
                value = new SnmpBits();
                readBitsValue((SnmpBits) value);
                break;
            case 70:
                value = new SnmpCounter64();
                readCounter64Value((SnmpCounter64) value);
                break;
            case 128:
                readNull();
                value = NO_SUCH_OBJECT;
                break;
            case 129:
                readNull();
                value = NO_SUCH_INSTANCE;
                break;
            case 130:
                readNull();
                value = END_OF_MIB_VIEW;
                break;
            default:
                throw new SnmpDecodingException(new StringBuffer().append("Unknown ASN type:").append(type).toString());
        }
        return value;
    }

    /**
     * Maps the signed byte range -128..-1 to 128..255 and leaves 0..127 as they are. For example,
     * -127 becomes 129.
     */
    private static int toUnsigned(byte b)
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        int value = b;
        if (controlFlag == 0) {
            if (value < 0) {
                value = 256 + b;
            } else {
                value = b;
            }
        }
        return value;
    }

    private static long toUnsignedLong(byte b)
    {
        int controlFlag = SnmpEncodingException.controlFlag;
        long value = b;
        if (controlFlag == 0) {
            if (value < 0L) {
                value = 256L + b;
            } else {
                value = b;
            }
        }
        return value;
    }

    /**
     * Bounded by length rather than buffer.length, and each successful call advances offset by
     * exactly one.
     */
    private final byte readByte()
            throws SnmpDecodingException
    {
        int i = this.offset;
        if (SnmpEncodingException.controlFlag == 0) {
            if (i < this.length) {
                i = this.buffer[(this.offset++)];
            } else {
                throw new SnmpDecodingException("Corrupted snmp message");
            }
        }

        return (byte) i;
    }

    /**
     * Reads the outer header, then the first INTEGER, which is the version field, using a
     * throwaway decoder. The outer tag and the version range are not checked here.
     */
    public static int getSnmpVersion(byte[] buf, int len)
            throws SnmpDecodingException
    {

        BerDecoder decoder = new BerDecoder(buf, len);
        decoder.readHeaderLength();
        return decoder.readInt();
    }
}
