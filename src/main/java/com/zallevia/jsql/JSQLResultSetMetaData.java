package com.zallevia.jsql;

import java.sql.ResultSetMetaData;

/** The JSQLResultSetMetaData contains information about the columns
 * in a resultset. It is used to access the column information in
 * the connected JSQLResultSet.
 * The methods provided are as per the standard java.sql.ResultSetMetaData
 * interface. Catalog, schema and table names are returned empty. */

public final class JSQLResultSetMetaData implements ResultSetMetaData
{
    private JSQLConnection connection;
    private JSQLResultSet  resultSet;

    /** If greater than 0, this value is returned as the column count
      * instead of the count taken from the statement's column info. */
    public int columnCount;       

    public JSQLResultSetMetaData(JSQLConnection connection, JSQLResultSet resultSet)
    {
        this.connection = connection;
        this.resultSet  = resultSet;
    }

    public String getCatalogName(int col) throws JSQLException
    {
        checkIndex(col);
        return "";
    }
    
    public int getColumnCount() throws JSQLException
    {
        // A positive columnCount field overrides the count taken from the statement.
        if (columnCount > 0)
        {
            return columnCount;
        }
        
        // With no statement or no column info, the count is 0.
        if (resultSet == null || resultSet.statement == null ||
            resultSet.statement.columnInfo == null)
        {
            return 0;
        }
        
        int columnCount = resultSet.statement.columnInfo.columns.length;
        // Server cursor results report one column fewer than columnInfo holds.
        if (resultSet.statement.serverCursor)
        {
            columnCount --; // One column fewer is reported for server cursors
        }
        
        return columnCount;
    }
    
    private void checkIndex(int index) throws JSQLException
    {
        // Columns are 1-based. The bound is the full columnInfo length, not getColumnCount(), so
        // with a server cursor the last column still passes this check.
        if (index <= 0 || index > resultSet.statement.columnInfo.columns.length)
        {
            JSQLException.throwError(connection, null, "ResultSetMetaData.checkIndex Index out of range:" + index,
                null, false);
        }
    }
    
    private ColumnDescription getColumnInfo(int index) throws JSQLException
    {
        // This takes a zero-based index, unlike the public methods, so callers pass col - 1.
        return ((JSQLStatement)resultSet.getStatement()).columnInfo.columns[index];
    }

    public int getColumnDisplaySize(int col) throws JSQLException
    {
        checkIndex(col);
        // The display size is the column's length field.
        return resultSet.statement.columnInfo.columns[col - 1].length;
    }
    
    public String getColumnLabel(int col) throws JSQLException
    {
        checkIndex(col);
        // Label and name both return the column name.
        return resultSet.statement.columnInfo.columns[col - 1].name;
    }

    public String getColumnName(int col) throws JSQLException
    {
        checkIndex(col);
        return resultSet.statement.columnInfo.columns[col - 1].name;
    }
        
    public int getColumnType(int col) throws JSQLException
    {
        checkIndex(col);
        
        int wireType = resultSet.statement.columnInfo.columns[col - 1].wireType;
        int precision = resultSet.statement.columnInfo.columns[col - 1].precision;
        // Precision takes part in choosing the JDBC type, so the same wire type can map to
        // different types.
        return NativeTypeMap.getJdbcType(connection, wireType, precision);
    }
        
    public String getColumnTypeName(int col) throws JSQLException
    {
        checkIndex(col);
        
        return NativeTypeMap.findTypeInfo(
            resultSet.statement.columnInfo.columns[col - 1].wireType,
            resultSet.statement.columnInfo.columns[col - 1].precision).sqlTypeName;            
    }
        
    public int getPrecision(int col) throws JSQLException
    {
        checkIndex(col);
        return resultSet.statement.columnInfo.columns[col - 1].precision;
    }
        
    public int getScale(int col) throws JSQLException
    {
        checkIndex(col);
        return resultSet.statement.columnInfo.columns[col - 1].scale;
    }

    public String getSchemaName(int col) throws JSQLException
    {
        checkIndex(col);
        return "";
    }
    
    public String getTableName(int col) throws JSQLException
    {
        checkIndex(col);
        return "";
    }

    public boolean isAutoIncrement(int col) throws JSQLException
    {
        checkIndex(col);
        // Auto increment is reported from isIdentity, the same flag that makes a column read only.
        return resultSet.statement.columnInfo.columns[col - 1].isIdentity;
    }
    
    public boolean isCaseSensitive(int col) throws JSQLException
    {
        checkIndex(col);
        return false;
    }
    
    public boolean isCurrency(int col) throws JSQLException
    {
        checkIndex(col);
        // Only the two listed wire types count as currency; any other reports false.
        switch(resultSet.statement.columnInfo.columns[col - 1].wireType)
        {
            case NativeTypeMap.NATIVE_SMALLMONEY:
            case NativeTypeMap.NATIVE_MONEY:
                return true;
        }
        
        return false;
    }

    /** Indicates whether a write on the column will definitely succeed (which
      * is always true for JSQL)
      */   
    public boolean isDefinitelyWritable(int col) throws JSQLException
    {
        checkIndex(col);
        return true;
    }

    /** Indicates the nullability of this column */
    public int isNullable(int col) throws JSQLException
    {
        checkIndex(col);
        return resultSet.statement.columnInfo.columns[col - 1].nullability;
    }
  
    /** Indicates whether the column is assured to be read only or not.
      * Identity columns are read only.
      */
    public boolean isReadOnly(int col) throws JSQLException
    {
        checkIndex(col);
        if (getColumnInfo(col - 1).isIdentity)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isSearchable(int col) throws JSQLException
    {
        checkIndex(col);
        // Precision is passed as 0, so only the wire type decides searchability.
        return NativeTypeMap.findTypeInfo(
            resultSet.statement.columnInfo.columns[col - 1].wireType,
            0).valid;
    }

    public boolean isSigned(int col) throws JSQLException
    {
        checkIndex(col);
        // A column is reported as signed exactly when its wire type is numeric.
        return NativeTypeMap.isNumeric(resultSet.statement.columnInfo.columns[col - 1].wireType);
    }

    /** Indicates whether a write on the column might succeed (which
      * is false only for identity columns)
      */   
    public boolean isWritable(int col) throws JSQLException
    {
        checkIndex(col);
        
        if (getColumnInfo(col - 1).isIdentity)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public String getColumnClassName(int col) throws JSQLException
    {
        checkIndex(col);
        return
            NativeTypeMap.findTypeInfo(
                resultSet.statement.columnInfo.columns[col - 1].wireType,
                resultSet.statement.columnInfo.columns[col - 1].precision).javaClassName;        
    }

    public <T> T unwrap(Class<T> iface) throws JSQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw DataTypes.unsupportedFeature("unwrap to " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws JSQLException {
        return iface.isInstance(this);
    }
}
