package com.fenbetix.protocol.snmp;

import com.fenbetix.util.TimeSpan;

/**
 * Internal TimeTicks data type.
 */
public class SnmpTimeTicks extends SnmpUInt{
    public SnmpTimeTicks(){
        super();
    }
    public SnmpTimeTicks(long value){
        super(value);
    }

    public SnmpTimeTicks(String value){
        super(value);
    }

    public SnmpTimeTicks(SnmpTimeTicks obj){
        super(obj);
    }

    public int getType(){
        // 67 (0x43) is the SNMP application tag for TimeTicks.
        return 67;
    }

    public String toString(){
        return getValue()+"";
    }

    /**
     * Get time String of this TimeTicks value.
     * @return time String
     */
    public String getTimeString(){
        return getTimeString(getValue());
    }
    /**
     * Convert a long value which is in unit of 10 milli seconds to time String.
     * @param value  long value
     * @return time String
     */
    public static String getTimeString(long value){
        // TimeTicks count hundredths of a second, so multiplying by 10 gives milliseconds. For
        // example, 360000 ticks becomes 3600000 ms.
        return new TimeSpan(value*10)+"";
    }

    public String getTypeString(){
        return "TimeTicks";
    }

    public SnmpDataType copy(){
        return new SnmpTimeTicks(this);
    }

    public int encode(BerEncoder encoder) throws SnmpEncodingException {
        return encoder.encodeTimeTicks(this);
    }


}
