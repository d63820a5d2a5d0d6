package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.BitSet;

import javax.sql.RowSetMetaData;

/**
 * (Some) values and their positions for an input parameter row.
 */

class ParameterRow extends ValueArray implements Serializable, Cloneable
{
    // numeric position is index in array + 1
    private BitSet valueSet;
    private int    paramCount;

    /**
     * Constructs a ParameterRow object with the specified number of values.
     *
     * @param num The number of values.
     */
    ParameterRow(int num)
    {
        values = new Object[num];
        valueSet = new BitSet(num);
        paramCount = num;
    }

    /**
     * Positions are 1-based. A null value still counts as set, while a position past paramCount
     * reports "No value has been inserted".
     */
    protected Object getValue(int n) throws SQLException
    {
        // return the value only if it has been set
        if(!valueSet.get(n-1))
            throw new SQLException("No value has been inserted");
        return values[n-1];
    }

    /**
     * Stored objects stay in values, but getValue refuses them until they are set again.
     */
    protected void clearValueSet()
    {
        for(int i = 0; i < paramCount; ++i)
            valueSet.clear(i);
    }

    protected boolean checkRequiredParams(javax.sql.RowSetMetaData rsmd)
      throws SQLException
    {
        // check valueSet against non-nullable metadata
        for(int i = 0; i < paramCount; ++i)
        {
            if(!valueSet.get(i))
            {   // i'th parameter is not set
                // Only an unset parameter reported as columnNoNulls fails; columnNullableUnknown
                // passes.
                if(rsmd.isNullable(i+1) == DatabaseMetaData.columnNoNulls)
                    return false;
            }
        }
        return true;
    }

    /**
     * Takes a 0-based index, unlike setValue and getValue.
     */
    protected void markSet(int n)
    {
        valueSet.set(n);
    }
    
    protected void setValue(int n, Object obj)
    {
        values[n-1] = obj;
        markSet(n-1);
    }
}
