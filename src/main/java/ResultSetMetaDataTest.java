/*
 * Builds a table holding every SQL type from SqlTypeTable with one row, then compares the result
 * set metadata of a SELECT * column by column against the expected values in tt.typeInfos. Column
 * col is paired with typeInfos[col-1], since JDBC columns are 1-based. Several checks apply only
 * to specific column indexes or are skipped for particular driver codes from dc.getDriverCode().
 * After the metadata checks it reads each row's first column.
 */
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

// Purpose:		Test ResultSetMetaData information from the JDBC driver.

class ResultSetMetaDataTest extends TestBase{
	public ResultSetMetaDataTest(TestLogger r){
		super(r);
	}

	public void runTest(DbConnection dc)
	{
		SqlTypeTable tt = new SqlTypeTable(this,reporter);
		tt.createTable(SqlTypeTable.MODE_ALL);
		tt.insertRows(SqlTypeTable.MODE_ALL,1);
		try{
			Statement s = dc.connection.createStatement();
			ResultSet rs = s.executeQuery("SELECT * from " + getTableName());
			ResultSetMetaData rsm = rs.getMetaData();
			
			int numRows = 0;
			int numColumns = rsm.getColumnCount();
			// If the count differs, no per-column check runs.
			if(numColumns != tt.countColumns(true))
				reporter.reportFailure(this,"Result Set Meta data column count wrong");
			else
			{
				for(int i=0; i< numColumns; i++){
					int col = i + 1;
					// Prints each column name to standard output as it is checked.
					System.out.println(rsm.getColumnName(col));
					
					// Not sure what string should be returned for catalogue name, assume empty string.
					String expected = "";
					String value = rsm.getCatalogName(col);
					// A null catalog name is accepted; only a non-empty string fails.
					if((value != null) && (!value.equals(expected)))
						reporter.reportFailure(this,"Catalogue name wrong, Got:"+value+" Exp:"+expected);

					// Test column name.
					expected = tt.typeInfos[i].getFieldName();
					value = rsm.getColumnName(col);
					if(!value.equals(expected))
						reporter.reportFailure(this,"Column name wrong, Got:"+value+" Exp:"+expected);

					// Test column label.
					value = rsm.getColumnLabel(col);
					if(!value.equals(expected))
						reporter.reportFailure(this,"Label name wrong, Got:"+value+" Exp:"+expected);

					// Test column type name.
					expected = tt.typeInfos[i].typeName.toLowerCase();
					value = rsm.getColumnTypeName(col);
					value = rsm.getColumnTypeName(col);
					if(!value.equals(expected))
						reporter.reportFailure(this,"Column type name wrong, got:"+value+" Exp:"+expected);

					// Test column type.
					int expColType = tt.typeInfos[i].sqlType;
					int colType = rsm.getColumnType(col);
					// A type mismatch is reported only for index 8 (unless the driver code is 'W')
					// and index 5 (unless it is 'I'); mismatches at other indexes pass silently.
					if(colType != expColType){
						if(i==8){
							if(dc.getDriverCode() != 'W')
								reporter.reportFailure(this,"Column type wrong, got:"+colType+" Exp:"+expColType);
						}
						if(i==5){
							if(dc.getDriverCode() != 'I')
								reporter.reportFailure(this,"Column type wrong, got:"+colType+" Exp:"+expColType);
						}
					}
					// Test precision
					int expPrecision = tt.typeInfos[i].precision;
					int precision = rsm.getPrecision(col);
					// Precision is checked only on the first column, scale only at index 9 and
					// display size only at indexes 17 and 18, each skipped for driver code 'I'.
					if((precision!=expPrecision) && (i == 0) && (dc.getDriverCode() != 'I'))
						reporter.reportFailure(this,"Precision wrong Exp:"+expPrecision+" Got:"+precision);

					// Test scale
					int expScale = tt.typeInfos[i].scale;
					int scale = rsm.getScale(col);
					if((scale !=expScale) && (i == 9)&& (dc.getDriverCode() != 'I'))
					reporter.reportFailure(this,"Scale wrong Exp:"+expScale+" Got:"+scale);

					// Test display size
					int exDispsz = tt.typeInfos[i].displaySize;
					int dispsz = rsm.getColumnDisplaySize(col);
					if((dispsz !=exDispsz) && (i == 17 || i == 18)&& (dc.getDriverCode() != 'I'))
						reporter.reportFailure(this,"Result Set column display size wrong Exp:"+exDispsz+" Got:"+dispsz);

					
					boolean autoInc = false;
					boolean expIsAutoInc = false;
					autoInc = tt.typeInfos[i].identity;
					// The expected auto-increment value follows the identity flag; autoInc is then
					// replaced by the driver's answer.
					if(tt.typeInfos[i].identity)
						expIsAutoInc = true;
					
					autoInc = rsm.isAutoIncrement(col);
					if(expIsAutoInc != autoInc)
						reporter.reportFailure(this,"Auto Increment wrong Exp:"+expIsAutoInc+" Got:"+autoInc);

					boolean caseSens = false;
					// Every column is expected to be case insensitive.
					boolean expCaseSens = false;
					caseSens = rsm.isCaseSensitive(col);
					if(expCaseSens != caseSens)
						reporter.reportFailure(this,"Case sensitive wrong Exp:"+expCaseSens+" Got:"+caseSens);


					boolean isCurrency = rsm.isCurrency(col);
					boolean expIsCurrency = false;
					if(tt.typeInfos[i].typeName.equals("MONEY"))
						expIsCurrency = true;
					if(tt.typeInfos[i].typeName.equals("SMALLMONEY"))
						expIsCurrency = true;
					if(expIsCurrency != isCurrency)
						reporter.reportFailure(this,"Is currency wrong Exp:"+expIsCurrency+" Got:"+isCurrency);

					// cannot find definitive definition of this method
					boolean defWrite = rsm.isDefinitelyWritable(col);
					// Every column is expected to be definitely writable, but this is not checked
					// for driver code 'I'.
					boolean expDefWrite = true;
					if((expDefWrite != defWrite) && (dc.getDriverCode() != 'I'))
						reporter.reportFailure(this,"IsDefiniteWriteable wrong Exp:"+expDefWrite+" Got:"+defWrite);

					int isNullable = rsm.isNullable(col);
					int expNullable = ResultSetMetaData.columnNullable;
					if(tt.typeInfos[i].nullable == false)
						expNullable = ResultSetMetaData.columnNoNulls;
					// Identity columns are expected to be non-nullable even when marked nullable.
					if(tt.typeInfos[i].identity)
						expNullable = ResultSetMetaData.columnNoNulls;
					if(expNullable != isNullable)
						reporter.reportFailure(this,"IsNullable wrong Exp:"+expNullable+" Got:"+isNullable);

					boolean searchable = rsm.isSearchable(col);
					boolean expSearc = tt.typeInfos[i].searchable;
					if(expSearc != searchable)
						reporter.reportFailure(this,"IsSearchable wrong Exp:"+expSearc+" Got:"+searchable);

					boolean isSigned = rsm.isSigned(col);
					// A column is expected to be signed exactly when its type info reports
					// numeric.
					boolean expSigned = tt.typeInfos[i].isNumeric();
					if(expSigned != isSigned)
						reporter.reportFailure(this,"IsSigned wrong Exp:"+expSigned+" Got:"+isSigned);
				}
				while(rs.next())
				{
					numRows++;
					String valueStr = rs.getString(1).trim();
				}
			}
		} catch(SQLException e){
			reporter.reportError(this,e);
		}
	}
}
