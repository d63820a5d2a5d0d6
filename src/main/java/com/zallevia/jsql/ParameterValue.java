/*
 * Carries one statement parameter as a mutable record: type holds a code, with UNKNOWN_TYPE
 * meaning not yet set, isNull and isOutput mark its state, and the value sits in whichever typed
 * field matches. copy produces a separate record that shares referenced values, and reset or
 * clearValues return it to an empty state.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Holds a single parameter value of any of the supported data types.
 **/
public final class ParameterValue implements Cloneable  {

    public int type = UNKNOWN_TYPE;   
    public boolean isOutput;
    public boolean isNull;
    public int outputIndex;
    public String stringValue;
    public BigDecimal decimalValue;
    public int scale;  // of decimalvalue
    public byte[] bytesValue;
    public Reader readerValue;
    public InputStream streamValue;
    public Calendar calendarValue;
    public boolean wasNull;

    public int streamLength;
    public boolean booleanValue;
    public int integerValue;
    public long longValue;
    public double doubleValue;
    public float floatValue;

    public boolean isLocked;
    public boolean isAsciiStream;
    public long dateValue;

    public final static int UNKNOWN_TYPE = 999;

    /**
     * Builds the copy field by field rather than through clone. Arrays, streams, readers,
     * BigDecimal and Calendar are shared by reference, so reading a stream through one copy
     * advances it for the other.
     */
    public ParameterValue copy() {
        ParameterValue copyresult = new ParameterValue();
        copyresult.type = this.type;
        copyresult.isOutput = this.isOutput;
        copyresult.isNull = this.isNull;
        copyresult.outputIndex = this.outputIndex;
        copyresult.wasNull = this.wasNull;
	copyresult.stringValue= stringValue;
	copyresult.decimalValue= decimalValue;
	copyresult.scale= scale;
	copyresult.bytesValue= bytesValue;
	copyresult.streamValue= streamValue;
	copyresult.readerValue= readerValue;
	copyresult.streamLength=streamLength;
	copyresult.booleanValue=booleanValue;
	copyresult.integerValue=integerValue;
	copyresult.isLocked=isLocked;
	copyresult.isAsciiStream=isAsciiStream;
	copyresult.longValue=longValue;
	copyresult.doubleValue=doubleValue;
	copyresult.floatValue=floatValue;
	copyresult.dateValue=dateValue;
	copyresult.calendarValue=calendarValue;
        return copyresult;
    }

    /**
     * Unlike clearValues, this also forgets the type code and output flag. The primitive value
     * fields, outputIndex, wasNull and isLocked keep their old values.
     */
    public void reset() {
        this.type = UNKNOWN_TYPE;
        this.isOutput = false;
        this.clearValues();
    }

    /**
     * Drops only the object references and marks the value null. It keeps type and isOutput, so
     * the same slot can take a new value.
     */
    public void clearValues() {
        this.stringValue = null;
        this.decimalValue = null;
        this.bytesValue = null;
        this.streamValue = null;
        this.readerValue = null;
        this.calendarValue = null;
        this.isNull = true;
    }
}
