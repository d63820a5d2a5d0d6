package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;

/**
 * Parameter values for a statement.  Besides the base values, each
 * slot can hold an override value; a bit set records which slots
 * are currently overridden.
 */
class ParameterBuffer extends ValueArray implements Serializable, Cloneable
{
    private boolean flagged;
    private boolean batchPending;
    private Object[] overrideValues;
    private boolean anyModified;
	private BitSet modifiedSlots;
    private int paramCount;

    /**
     * Instantiates a new parameter buffer with a given number of
     * parameters, initialized to the given values.
     */
    ParameterBuffer(int initialCount, Object[] initializeValues)
    {
        // initializeValues must hold at least initialCount entries; extra entries are ignored, and
        // the element objects are shared rather than copied.
        values = new Object[initialCount];
        for (int i = 0; i < initialCount; i++)
        {
            values[i] = initializeValues[i];
        }
	overrideValues = new Object[initialCount];
        modifiedSlots = new BitSet(initialCount);
        paramCount = initialCount;
    }

    /**
     * Instantiates a new parameter buffer with the given number of
     * parameters.
     *
     * @param initialCount the number of parameters, initialized to 
     *              null values.
     */
    ParameterBuffer(int initialCount)
    {
        values = new Object[initialCount];
	overrideValues = new Object[initialCount];
	modifiedSlots = new BitSet(initialCount);
        paramCount = initialCount;
    }

    // recordNum is zero-based, unlike paramSlot
    protected boolean isSet(int recordNum)
    {
        return modifiedSlots.get(recordNum);
    }

    /**
     * paramSlot is one-based. A marked slot returns its override even when that override is null;
     * slot 0 throws from the bit set, and a slot past the count throws from the array.
     */
    protected Object getValue(int paramSlot) throws SQLException
    {
        if (isSet(paramSlot - 1))
        {
	    return overrideValues[paramSlot - 1];
        }
        else
        {
            return values[paramSlot - 1];
        }
    }

    protected void clearOverrides()
    {
        anyModified = false;
	for (int i = 0; i < paramCount; i++)
	{
	    overrideValues[i] = null;
	    modifiedSlots.clear(i);
	}
    }

    protected void clearFlagged()
    {
        flagged = false;
    }

    protected void clearBatch()
    {
        batchPending = false;
    }

    protected boolean isBatchPending()
    {
        return batchPending;
    }

    protected boolean isFlagged()
    {
        return flagged;
    }

    protected boolean hasChanges()
    {
        return anyModified;
    }

    /**
     * Any override stays in place, so getValue keeps returning the override until it is committed
     * or cleared.
     */
    protected void setBaseValue(int paramSlot, Object newValue)
    {
        values[paramSlot - 1] = newValue;
    }

    /**
     * Moves every set override into the "values" array and
     * clears it.
     */
    protected void commitOverrides()
    {
	for (int i = 0; i < paramCount; i++)
	{
	    if (isSet(i))
	    {
		values[i] = overrideValues[i];
		overrideValues[i] = null;
		modifiedSlots.clear(i);
	    }
	}
        anyModified = false;
    }

    /**
     * This does not set the changes flag; hasChanges stays false until checkChanges runs.
     */
    protected void setValue(int paramSlot, Object object)
    {
	overrideValues[paramSlot - 1] = object;
	markModified(paramSlot - 1);
    }

    private void markModified(int index)
    {
	modifiedSlots.set(index);
    }

    protected void setBatchPending()
    {
        batchPending = true;
    }

    protected void setFlagged()
    {
        flagged = true;
    }

    /**
     * This only ever sets the flag; clearOverrides and commitOverrides are what clear it.
     */
    protected void checkChanges()
    {
	for (int i = 0; i < paramCount; i++)
	{
	    if (isSet(i))
	    {
		anyModified = true;
		return;
	    }
	}
    }
}
