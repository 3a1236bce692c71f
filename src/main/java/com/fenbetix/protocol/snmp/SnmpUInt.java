/*
 * Holds an unsigned 32-bit number in a long: constructors reject values outside 0 to 4294967295,
 * setValue instead masks to the low 32 bits, and encode hands the object to BerEncoder.
 */
package com.fenbetix.protocol.snmp;

/**
 * Internal unsigned integer data type.
 */
public class SnmpUInt implements SnmpDataType{
    long value;
    /**
     * Built with the no-argument constructor and filled in below, because the long constructor
     * reads MAX_VALUE.value and would fail while MAX_VALUE is still null.
     */
    public static final SnmpUInt MAX_VALUE = new SnmpUInt();
    static{
        MAX_VALUE.value = 0xFFFFFFFFL;
    }

    public SnmpUInt(){
        value = 0;
    }

    public SnmpUInt( String value){
        this(Long.parseLong(value));
    }

    public SnmpUInt( long value){
        if ( value< 0){
            throw new IllegalArgumentException("Negative number: "+value);
        }
        if (value > MAX_VALUE.value){
            throw new IllegalArgumentException("Too big: "+value);
        }
        this.value = value & 0x00000000FFFFFFFFL;
    }



    public SnmpUInt(SnmpUInt obj){
        value = obj.value;
    }

    public long getValue(){
        return value & 0x00000000FFFFFFFFL;
    }

    /**
     * Takes no range check; for example, -1 is stored as 4294967295.
     */
    public void setValue( long value){
        this.value = value & 0x00000000FFFFFFFFL;
    }


    public int getType(){
        return 66;
    }
    public String getTypeString(){ return "UnsignedInteger";}
    public String toString(){return getValue()+"";}

    public SnmpDataType copy(){
        return new SnmpUInt(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeUInt(this);
    }

    public boolean equals(Object obj){
        if(obj == this) return true;
        if(obj ==null || !(obj instanceof SnmpUInt)) return false;
        return ((SnmpUInt)obj).value == this.value;
    }

    public int hashCode(){
        // For values within 32 bits the shift gives 0, so 4294967295 hashes to -1.
        return (int)(value ^ (value >> 32));
    }
}
