/*
 * Answers JDBC metadata questions for one connection, either with fixed values or by running the
 * server's catalog procedures and system-table queries on a new statement. Most catalog-scoped
 * lookups follow the same order. switchCatalog moves the connection to the requested catalog, and
 * buildQueryArgs (or an inline copy of its rules) turns the arguments into quoted named
 * parameters. runQuery then executes the call and keeps its statement in the shared statement
 * field. The method renames result columns to their JDBC names through that statement's column
 * list and restores the earlier catalog. A failed catalog switch yields an empty result set, while
 * a failed query restores the catalog and rethrows.
 */
package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
*	<P>Comprehensive information about the database as a whole. 
*	
*	This interface is implemented by driver vendors to let users know the capabilities of a Database Management System (DBMS) in combination with the driver based on JDBC technology ("JDBC driver") that is used with it. 
* 	Different relational DBMSs often support different features, implement features in different ways, and use different data types. 
* 	In addition, a driver may implement a feature on top of what the DBMS offers. 
* 	Information returned by methods in this interface applies to the capabilities of a particular driver and a particular DBMS working together. 
* 	Note that as used in this documentation, the term "database" is used generically to refer to both the driver and DBMS.
*/
public class JSQLDatabaseMetaData implements DatabaseMetaData, Serializable
{
  /**
   * Connection this metadata belongs to; every query runs on a statement it creates, and the
   * catalog-scoped lookups change its current catalog for the length of one query.
   */
  private JSQLConnection connection;
  /**
   * Statement behind the most recent runQuery or emptyResultSet call; each call replaces it, and
   * lookup methods reach through it to rename the columns of the result they just received, so a
   * rename must come before the next query on this object.
   */
  private JSQLStatement  statement;

  /**
   * Server version number given at construction; getSchemas compares it with 112 to pick which
   * sysusers column to filter on.
   */
  private int serverVersion;
  /**
   * Written unquoted into procedure argument lists, so an omitted argument reaches the procedure
   * as SQL NULL rather than as a quoted string.
   */
  static final private String NULL_ARG = "null";

  /**
   * Stores the connection and version only; no query runs until a lookup method is called.
   */
  public JSQLDatabaseMetaData(JSQLConnection connection, int serverVrs)
  {
    this.connection = connection;
    this.serverVersion = serverVrs;
  }

	/**
	* Returns an empty result set bound to a new statement.
	*/
  private ResultSet emptyResultSet() throws JSQLException 
	{
    // The new statement also replaces the shared field, just as runQuery does, so the field points
    // at the statement behind the latest result.
    statement=(JSQLStatement)connection.createStatement();
    // No query is executed here; the result set is only tied to the new statement.
    return new JSQLResultSet(statement);
  }

	/**
	 * Creates a new statement for every query and keeps it in the shared field, so the caller can
	 * rename the returned result's columns through statement.columnInfo; the previous statement is
	 * only dropped from the field, not closed here.
	 */
	private ResultSet runQuery(String query) throws JSQLException 
	{
    statement=(JSQLStatement)connection.createStatement();
    return statement.executeQuery(query);
  }

	/**
	 * Runs query as runQuery(query) does; when it fails, the catalog that switchCatalog returned is
	 * restored before the failure is passed on, as the caller restores it after a success.
	 */
	private ResultSet runQuery(String query, String previousCatalog) throws JSQLException
	{
    try {
      return runQuery(query);
    }catch(JSQLException se) {
      // Null means switchCatalog made no change, so there is nothing to restore.
      if (previousCatalog != null) {
        connection.setCatalog(previousCatalog);
      }
      // The same exception object is rethrown once the catalog is back.
      throw se;
    }
  }

	public boolean allProceduresAreCallable() throws JSQLException 
	{
    return true;
  }

  public boolean allTablesAreSelectable() throws JSQLException 
	{
    return true;
  }

  public boolean dataDefinitionCausesTransactionCommit() throws JSQLException 
	{
    return false;
  }

  public boolean dataDefinitionIgnoredInTransactions() throws JSQLException 
	{
    return false;
  }

  public boolean doesMaxRowSizeIncludeBlobs() throws JSQLException 
	{
    return false;
  } 

  public ResultSet getCatalogs() throws JSQLException 
	{
    // Lists database names from master.dbo.sysdatabases, upper-cased and labelled TABLE_CAT as
    // JDBC expects; sorting uses the stored name, and the full master.dbo prefix makes a catalog
    // switch unnecessary.
    String query = "SELECT UPPER(name) AS TABLE_CAT FROM master.dbo.sysdatabases order by name";

    return runQuery(query);
  }

  public String getCatalogSeparator() throws JSQLException 
	{
    return ".";
  }

  public String getCatalogTerm() throws JSQLException 
	{
    return "database";
  }

  /**
   * Reports column privileges by running sp_column_privileges in the requested catalog, then
   * giving the first two result columns their JDBC names.
   */
  public ResultSet getColumnPrivileges(	String database, 
																				String owner, 
																				String table, 
																				String columnNamePattern) throws JSQLException 
	{
    
		// Stays null unless switchCatalog actually changes the catalog; only a non-null value is
		// restored afterwards.
		String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(database);
    }catch(SQLException se) {
      // A catalog that cannot be selected gives an empty result set instead of an exception.
      return emptyResultSet();
    }

    String procedure = "exec sp_column_privileges ";
    // columnOn is true, so the column pattern is sent as @column_name; a null pattern becomes
    // NULL.
    String query = buildQueryArgs(null, database, owner, table, true, columnNamePattern);
    // On failure the two-argument runQuery puts the earlier catalog back before the exception
    // leaves this method.
    ResultSet resultSet = runQuery(procedure + query, previousCatalog);
    // The procedure's first two columns are renamed to TABLE_CAT and TABLE_SCHEM; this must follow
    // runQuery directly because the statement field now belongs to this query.
    statement.columnInfo.columns[0].name = "TABLE_CAT";
    statement.columnInfo.columns[1].name = "TABLE_SCHEM";

    // Restoring after the query leaves the connection on the catalog it had before the call.
    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }
    return resultSet;
  }

  protected final String buildQueryArgs(String	prefix, 
																				String database, 
																				String owner, 
																				String table, 
																				boolean columnOn, 
																				String column)
	{
    String args = " ";

    // A null prefix gives the plain parameter names such as @table_qualifier.
    if (prefix == null)	
			prefix = "";
    // Doubling each single quote keeps the value inside its SQL string literal, so a name
    // containing a quote does not end the literal early.
    if (database != null)
      args += "@" + prefix + "table_qualifier = '" + database.replace("'", "''") + "'";
    else
      args += "@" + prefix + "table_qualifier = " + NULL_ARG;

    if (owner != null)
      args += ", @" + prefix + "table_owner = '" + owner.replace("'", "''") + "'";
    else
      args += ", @" + prefix + "table_owner = " + NULL_ARG;

    if (table != null)
      args += ", @" + prefix + "table_name = '" + table.replace("'", "''") + "'";
    else
      args += ", @" + prefix + "table_name = " + NULL_ARG;

		// When columnOn is false no @column_name parameter is emitted at all, not even NULL.
		if (columnOn)
		{
			if (column != null)
				args += ", @" + prefix + "column_name = '" + column.replace("'", "''") + "'";
			else
				args += ", @" + prefix + "column_name = " + NULL_ARG;
		}

    // The leading and trailing spaces let callers append further parameters, starting with a
    // comma, directly to the result.
    return(args + " ");

  }

  /**
   * Lists tables through sp_tables in the requested catalog, optionally limited to the given table
   * types, then renames the first two columns to the JDBC names.
   */
  public ResultSet getTables(	String database, 
																String tableOwner,
																String tableNamePattern,
																String types[]) throws JSQLException 
	{
    
		String previousCatalog=null;
    try 
		{
      previousCatalog=switchCatalog(database);
    }
		catch(SQLException se) 
		{
      return emptyResultSet();
    }

    String procedure = "exec sp_tables ";
    // columnOn is false, so no @column_name parameter is added.
    String query = buildQueryArgs(null, database, tableOwner, tableNamePattern, false, null);

    // A null types array leaves @table_type out, so no type filter is sent; an empty array sends
    // an empty string literal.
    if (types != null) {
      query += ", @table_type = ";
      // All types go into one quoted literal whose items carry doubled quotes: for
      // {"TABLE","VIEW"} the parameter becomes '''TABLE'',''VIEW''', which the server reads as the
      // string 'TABLE','VIEW'.
      String type = "'";
      for (int o = 0; o < types.length; o++) {
        if (o > 0) {
          type += ",";
        }
        type += "''" + types[o].replace("'", "''") + "''";
      }
      query += type + "'";
    }

    ResultSet resultSet = runQuery(procedure + query, previousCatalog);
    // Unlike the other lookups, the rename here checks the statement, its column list and each of
    // the two columns for null before writing.
    if(statement != null && statement.columnInfo != null) {
    if(statement.columnInfo.columns[0] != null)
      statement.columnInfo.columns[0].name = "TABLE_CAT";
    if(statement.columnInfo.columns[1] != null)
      statement.columnInfo.columns[1].name = "TABLE_SCHEM";
    }

    // Puts the caller's catalog back only when switchCatalog changed it.
    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }
    return resultSet;
  }

	/**
	 * Moves the connection to the given catalog and returns the catalog to restore afterwards, or
	 * null when nothing needs restoring. Null input, or a name equal to the current catalog once
	 * both are trimmed, leaves the connection alone and returns null; current "sales " and
	 * requested "sales" match. A blank previous catalog also returns null, so callers do not
	 * restore it. Errors from getCatalog or setCatalog propagate, and callers turn them into an
	 * empty result set.
	 */
	private String switchCatalog(String database) throws JSQLException 
	{
    if(database==null) 
			return null;

    String previous=null;

    // Trimming both sides makes names that differ only in surrounding spaces count as the same
    // catalog.
    previous=connection.getCatalog().trim();
    database=database.trim();
    if(previous.equals(database)) 
			return null;
    else {
      connection.setCatalog(database);
      return((previous!=null&&previous.length()!=0) ? previous : null);
    }
  }

  public ResultSet getColumns(	String database,
																String tableOwner,
																String tableNamePattern,
																String columnNamePattern) throws JSQLException
	{  
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(database);
    }catch(SQLException se) {
      return emptyResultSet();
    }

    String procedure = "exec sp_columns ";
    // Appended after buildQueryArgs' trailing space, giving for example "... @column_name = null
    // ,@ODBCVer=3".
    String args = ",@ODBCVer=3";
    String query = buildQueryArgs(null, database, tableOwner, tableNamePattern, true, columnNamePattern) + args;

    ResultSet resultSet = runQuery(procedure + query, previousCatalog);
    statement.columnInfo.columns[0].name = "TABLE_CAT";
    statement.columnInfo.columns[1].name = "TABLE_SCHEM";
    // Indexes 6 to 9 are the seventh to tenth columns of the procedure's result; only their names
    // change, not their positions.
    statement.columnInfo.columns[6].name = "COLUMN_SIZE";
    statement.columnInfo.columns[7].name = "BUFFER_LENGTH";
    statement.columnInfo.columns[8].name = "DECIMAL_DIGITS";
    statement.columnInfo.columns[9].name = "NUM_PREC_RADIX";

            
    // The catalog goes back before the row pass below.
    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }
      
      /*
        Remap some DATA_TYPE codes (two bytes in the row buffer) in every
        fetched row, then rewind the result set.
      */

    
  try {
    // The edits below write into the statement's row buffer after each next(), at the offset
    // recorded for the fifth column.
    while (resultSet.next()) {
            JSQLStatement jstmt = (JSQLStatement) ((JSQLResultSet)resultSet).
            getStatement();
            // columnOffsets[4] is where the fifth column, DATA_TYPE, starts in the buffer; two
            // bytes from there are read and rewritten.
            int dataOffset = jstmt.columnOffsets[4];
            // Both bytes are captured before any write, so the tests below see the original values
            // even after the first branch changes the buffer.
            byte dataByte  = jstmt.buffer[dataOffset];	    
            byte dataByte1 = jstmt.buffer[dataOffset + 1];
                        
            // A first byte of -11 is replaced by the pair 1, 0 whatever the second byte holds.
            if (dataByte == -11) {
                jstmt.buffer[dataOffset] = 1;
                jstmt.buffer[dataOffset + 1] = 0;
            }

            // The remaining cases need a second byte of -1 together with a first byte of -8, -9 or
            // -10: -8 becomes 1, 0; -9 becomes 12, 0; -10 becomes -1, -1.
            if (dataByte1 == -1 &&
                (dataByte == -8 || dataByte == -9 || dataByte == -10)) {
                if (dataByte == -8) {
                    jstmt.buffer[dataOffset + 1] = 0;
                    jstmt.buffer[dataOffset] = 1;
                }
                if (dataByte == -9) {
                    jstmt.buffer[dataOffset + 1] = 0;
                    jstmt.buffer[dataOffset] = 12;
                }
                if (dataByte == -10) {
                    jstmt.buffer[dataOffset + 1] = -1;
                    jstmt.buffer[dataOffset] = -1;
                }
          }
        }
        
        ((JSQLResultSet) resultSet).beforeFirst();
    }
    catch (SQLException sex) {}

    // An SQLException in the pass or the rewind is ignored and the result set is still returned.
    return resultSet;
  }

  public ResultSet getBestRowIdentifier(String database, 
																				String tableOwner, 
																				String table, 
																				int scope, 
																				boolean nullable) throws JSQLException
	{
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(database);
    }catch(SQLException se) {
      return emptyResultSet();
    }

    String procedure = "exec sp_special_columns ";
    // The trailing space is followed by the comma of @col_type, so the parameters stay separated.
    String args = ",@ODBCVer=3 ";
    String query = buildQueryArgs(null, database, tableOwner, table, false, null) + args;
    query += ", @col_type = 'R'";

    // Any scope other than bestRowUnknown adds @scope = 'T'; bestRowUnknown leaves the parameter
    // out.
    if (scope != DatabaseMetaData.bestRowUnknown) {
      query += ", @scope = 'T'";
    }

    // true sends @nullable = 'U' and false sends 'O'.
    if (nullable == true) {
      query += ", @nullable = 'U'";
    }
    else {
      query += ", @nullable = 'O'";
    }
    ResultSet resultSet = runQuery(procedure + query, previousCatalog);
    statement.columnInfo.columns[4].name = "COLUMN_SIZE";
    statement.columnInfo.columns[5].name = "BUFFER_LENGTH";
    statement.columnInfo.columns[6].name = "DECIMAL_DIGITS";

    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }
    return resultSet;
  }

  /**
   * Runs sp_fkeys with both the pk- and fk-prefixed argument groups, switching only to the primary
   * catalog; the foreign catalog is passed only as the fktable_qualifier argument.
   */
  public ResultSet getCrossReference(		String primaryDatabase, 
																					String primaryOwner, 
																					String primaryTable, 
																					String foreignDatabase, 
																					String foreignOwner, 
																					String foreignTable) throws JSQLException
	{
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(primaryDatabase);
    }catch(SQLException se) {
      return emptyResultSet();
    }
      
    String procedure = "exec sp_fkeys ";
    String pkArgs = buildQueryArgs("pk", primaryDatabase, primaryOwner, primaryTable, false, null);
    String fkArgs = buildQueryArgs("fk", foreignDatabase, foreignOwner, foreignTable, false, null);
    // The two groups are joined with a comma, giving " @pktable_qualifier = ..., @pktable_name =
    // ... , @fktable_qualifier = ..., @fktable_name = ... ".
    ResultSet resultSet = runQuery(procedure + pkArgs + "," + fkArgs, previousCatalog);

    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }

    // Columns 0, 1, 4 and 5 get the JDBC names for the primary and foreign catalog and schema; the
    // columns between keep the procedure's names.
    statement.columnInfo.columns[0].name = "PKTABLE_CAT";
    statement.columnInfo.columns[1].name = "PKTABLE_SCHEM";
    statement.columnInfo.columns[4].name = "FKTABLE_CAT";
    statement.columnInfo.columns[5].name = "FKTABLE_SCHEM";
    return resultSet;
  }

  public String getDatabaseProductName() throws JSQLException 
	{
    return "Microsoft SQL Server";
  }

  public String getDatabaseProductVersion() throws JSQLException 
	{
    // The same version string is parsed by getDatabaseMajorVersion and getDatabaseMinorVersion.
    return connection.sSQLServerVersion;
  }

  public int getDefaultTransactionIsolation() throws JSQLException 
	{
    return Connection.TRANSACTION_READ_COMMITTED;
  }

  public int getDriverMajorVersion() {
    return DataTypes.getMajorVersion();
  }

  /**
   * Uses the build version from DataTypes as the minor version; any exception while converting it
   * leaves 0.
   */
  public int getDriverMinorVersion() 
	{
    int build = 0;
    try 
		{
      build = (new Integer(DataTypes.getBuildVersion())).intValue();
    }
		catch (Exception ex) 
		{ 
		}
    return build;
  }

  public String getDriverName() throws JSQLException 
	{
    return "NetDirect JSQLConnect";
  }

  /**
   * Builds "major.minor" with the minor padded to two digits: major 2 with build 7 gives "2.07",
   * with build 15 gives "2.15".
   */
  public String getDriverVersion() throws JSQLException 
	{
    String retVal = "";
    int minorVersion = getDriverMinorVersion();
    retVal += getDriverMajorVersion() + "."; 
    // Only a single-digit minor gets the leading zero; 100 and above are written as they are.
    if (minorVersion < 10) 
			retVal += "0";
    retVal += "" + minorVersion;
    return retVal;
  }

  public ResultSet getExportedKeys(	String database, 
																		String tableOwner, 
																		String table) throws JSQLException
	{
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(database);
    }catch(SQLException se) {
      return emptyResultSet();
    }

    String procedure = "exec sp_fkeys ";
    // Only the pk-prefixed group is sent, so the table is given as the primary-key side and no fk
    // parameters appear in the call.
    String query = buildQueryArgs("pk", database, tableOwner, table, false, null);
    ResultSet resultSet = runQuery(procedure + query, previousCatalog);

    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }

    statement.columnInfo.columns[0].name = "PKTABLE_CAT";
    statement.columnInfo.columns[1].name = "PKTABLE_SCHEM";
    statement.columnInfo.columns[4].name = "FKTABLE_CAT";
    statement.columnInfo.columns[5].name = "FKTABLE_SCHEM";
    return resultSet;
  }

  public String getExtraNameCharacters() throws JSQLException 
	{
    // Lists the characters, beyond letters, digits and underscore, that this method reports for
    // unquoted names.
    return "#@";
  }

  public String getIdentifierQuoteString() throws JSQLException 
	{
    return "\"";
  }

  public ResultSet getImportedKeys(	String database,
																		String tableOwner,
																		String table) throws JSQLException
	{
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(database);
    }catch(SQLException se) {
      return emptyResultSet();
    }

    String procedure = "exec sp_fkeys ";
    // Only the fk-prefixed group is sent, so the table is given as the foreign-key side and no pk
    // parameters appear in the call.
    String query = buildQueryArgs("fk", database, tableOwner, table, false, null);
    ResultSet resultSet = runQuery(procedure + query, previousCatalog);

    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }

    statement.columnInfo.columns[0].name = "PKTABLE_CAT";
    statement.columnInfo.columns[1].name = "PKTABLE_SCHEM";
    statement.columnInfo.columns[4].name = "FKTABLE_CAT";
    statement.columnInfo.columns[5].name = "FKTABLE_SCHEM";
    return resultSet;
  }

  public ResultSet getIndexInfo(	String catName, 
																	String schName, 
																	String tblName, 
																	boolean unique, 
																	boolean approximate) throws JSQLException
	{
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(catName);
    }catch(SQLException se) {
      return emptyResultSet();
    }

    String procedure = "exec sp_statistics ";
    String arguments = buildQueryArgs(null, catName, schName, tblName, false, null);

    if (unique) {
      arguments += ",@is_unique = 'Y'";
    }
    else {
      arguments += ",@is_unique = 'F'";
    }

    ResultSet resultSet = runQuery(procedure + arguments, previousCatalog);
    statement.columnInfo.columns[0].name = "TABLE_CAT";
    statement.columnInfo.columns[1].name = "TABLE_SCHEM";
    // Columns 7 and 9 become ORDINAL_POSITION and ASC_OR_DESC; the columns between keep the
    // procedure's names.
    statement.columnInfo.columns[7].name = "ORDINAL_POSITION";
    statement.columnInfo.columns[9].name = "ASC_OR_DESC";

    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }
    return resultSet;
  }

  public int getMaxBinaryLiteralLength() throws JSQLException 
	{
    // Under JDBC a zero from these getMax methods means no limit or an unknown limit; the same
    // reading holds for the other zero returns below.
    return 0;
  }

  public int getMaxCatalogNameLength() throws JSQLException 
	{
    return 128;
  }

  public int getMaxCharLiteralLength() throws JSQLException 
	{
    return 0;
  }

  public int getMaxColumnNameLength() throws JSQLException 
	{
    return 128;
  }

  public int getMaxColumnsInGroupBy() throws JSQLException 
	{
    return 16;
  }

  public int getMaxColumnsInIndex() throws JSQLException 
	{
    return 16;
  }

  public int getMaxColumnsInOrderBy() throws JSQLException 
	{
    return 16;
  }

  public int getMaxColumnsInSelect() throws JSQLException 
	{
    return 0;
  }

  public int getMaxColumnsInTable() throws JSQLException 
	{
    return 250;
  }

  public int getMaxConnections() throws JSQLException 
	{
    return 0;
  }

  public int getMaxCursorNameLength() throws JSQLException 
	{
    return 18;
  }

  public int getMaxIndexLength() throws JSQLException 
	{
    return 0;
  }

  public int getMaxProcedureNameLength() throws JSQLException 
	{
    return 128;
  }

  public int getMaxRowSize() throws JSQLException 
	{
    return 1963;
  }

  public int getMaxSchemaNameLength() throws JSQLException 
	{
    return 128;
  }

  public int getMaxStatementLength() throws JSQLException 
	{
    return 0;
  }

  public int getMaxStatements() throws JSQLException 
	{
    return 0;
  }

  public int getMaxTableNameLength() throws JSQLException 
	{
    return 128;
  }

  public int getMaxTablesInSelect() throws JSQLException 
	{
    return 0;
  }

  public int getMaxUserNameLength() throws JSQLException 
	{
    return 128;
  }

  public String getNumericFunctions() throws JSQLException 
	{
    // An empty string lists no functions; JDBC expects a comma-separated list from these methods.
    return "";
  }

  /**
   * Runs sp_pkeys in the requested catalog and renames the first two columns to TABLE_CAT and
   * TABLE_SCHEM.
   */
  public ResultSet getPrimaryKeys(	String database,
																		String tableOwner,
																		String table) throws JSQLException
	{
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(database);
    }catch(SQLException se) {
      return emptyResultSet();
    }

    String procedure = "exec sp_pkeys ";
    String query = buildQueryArgs(null, database, tableOwner, table, false, null);
    ResultSet resultSet = runQuery(procedure + query, previousCatalog);
    statement.columnInfo.columns[0].name = "TABLE_CAT";
    statement.columnInfo.columns[1].name = "TABLE_SCHEM";

    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }
    return resultSet;
  }

  /**
   * Builds its argument list inline rather than through buildQueryArgs because sp_sproc_columns
   * names its parameters procedure_qualifier, procedure_owner, procedure_name and column_name; the
   * quoting and NULL rules are the same.
   */
  public ResultSet getProcedureColumns(	String catName,
																				String schName,
																				String procName,
																				String colName) throws JSQLException
	{
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(catName);
    }catch(SQLException se) {
      return emptyResultSet();
    }

    String procedure = "exec sp_sproc_columns ";
    String args = " ";

    if (catName != null) {
      args += "@procedure_qualifier = '" + catName.replace("'", "''") + "'";
    }
    else {
      args += "@procedure_qualifier = " + NULL_ARG;
    }

    if (schName != null) {
      args += ", @procedure_owner = '" + schName.replace("'", "''") + "'";
    }
    else {
      args += ", @procedure_owner = " + NULL_ARG;
    }

    if (procName != null) {
      args += ", @procedure_name = '" + procName.replace("'", "''") + "'";
    }
    else {
      args += ", @procedure_name = " + NULL_ARG;
    }

    if (colName != null) {
      args += ", @column_name = '" + colName.replace("'", "''") + "'";
    }
    else {
      args += ", @column_name = " + NULL_ARG;
    }

    // Comes last with no trailing space, since nothing else is appended.
    args += ", @ODBCVer=3";
    ResultSet resultSet = runQuery(procedure + args, previousCatalog);
    // Renames the first two columns to the JDBC procedure catalog and schema names.
    statement.columnInfo.columns[0].name = "PROCEDURE_CAT";
    statement.columnInfo.columns[1].name = "PROCEDURE_SCHEM";

    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }
    return resultSet;
  }

  public ResultSet getProcedures(	String catName,
																	String schName,
																	String procName) throws JSQLException
	{
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(catName);
    }catch(SQLException se) {
      return emptyResultSet();
    }

    String procedure = "exec sp_stored_procedures ";
    String args = " ";

    if (catName != null) {
      args += "@sp_qualifier = '" + catName.replace("'", "''") + "'";
    }
    else {
      args += "@sp_qualifier = " + NULL_ARG;
    }

    if (schName != null) {
      args += ", @sp_owner = '" + schName.replace("'", "''") + "'";
    }
    else {
      args += ", @sp_owner = " + NULL_ARG;
    }

    if (procName != null) {
      args += ", @sp_name = '" + procName.replace("'", "''") + "'";
    }
    else {
      args += ", @sp_name = " + NULL_ARG;
    }

    ResultSet resultSet = runQuery(procedure + args, previousCatalog);

    statement.columnInfo.columns[0].name = "PROCEDURE_CAT";
    statement.columnInfo.columns[1].name = "PROCEDURE_SCHEM";
    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }
    return resultSet;
  }

  public String getProcedureTerm() throws JSQLException 
	{
    return "stored procedure";
  }

  public ResultSet getSchemas() throws JSQLException 
	{
		// The alias sets the JDBC column name TABLE_SCHEM directly, so no rename on the statement
		// is needed.
		String query = "select sysusers.name 'TABLE_SCHEM' from sysusers where not ";

		// sysusers is filtered on 'sid' from server version 112 on,
		// on 'suid' before that
		if (serverVersion >= 112)
			query += "sid";
		else
			query += "suid";
    // For version 112 or later the full query ends "where not sid is null order by sysusers.name";
    // it runs in the connection's current catalog since no switch is made.
    return runQuery(query+" is null order by sysusers.name");
  }

  public String getSchemaTerm() throws JSQLException 
	{
    return "owner";
  }

  public String getSearchStringEscape() throws JSQLException 
	{
    return "?";
  }

  public String getSQLKeywords() throws JSQLException 
	{
    // A comma-separated list without spaces, the form JDBC callers split on.
    return "arith_overflow,break,browse,bulk,char_convert,"
               + "checkpoint,clustered,commit,compute,confirm,"
               + "controlrow,data_pgs,database,dbcc,disk,dummy,"
               + "dump,endtran,errlvl,errorexit,exit,fillfactor,"
               + "holdlock,identity_insert,if,kill,lineno,load,"
               + "mirror,mirrorexit,noholdlock,nonclustered,"
               + "numeric_truncation,offsets,once,over,perm,"
               + "permanent,plan,print,proc,processexit,raiserror,"
               + "read,readtext,reconfigure,replace,reserved_pgs,"
               + "return,role,rowcnt,rowcount,rule,save,setuser,"
               + "shared,shutdown,some,statistics,stripe,"
               + "syb_identity,syb_restree,syb_terminate,temp,"
               + "textsize,tran,trigger,truncate,tsequal,used_pgs,"
               + "user_option,waitfor,while,writetext";
  }

  public String getStringFunctions() throws JSQLException 
	{
    return "";
  }

  public String getSystemFunctions() throws JSQLException 
	{
    return "";
  }

  /**
   * Runs sp_table_privileges in the requested catalog and renames the first two columns to
   * TABLE_CAT and TABLE_SCHEM.
   */
  public ResultSet getTablePrivileges(	String catName,
																				String schName,
																				String tblName) throws JSQLException
	{
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(catName);
    }catch(SQLException se) {
      return emptyResultSet();
    }

    String procedure = "exec sp_table_privileges ";
    String query =
    buildQueryArgs(null, catName, schName, tblName, false, null);
    ResultSet resultSet = runQuery(procedure + query, previousCatalog);
    statement.columnInfo.columns[0].name = "TABLE_CAT";
    statement.columnInfo.columns[1].name = "TABLE_SCHEM";
    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }
    return resultSet;
  }

  public ResultSet getTableTypes() throws JSQLException 
	{
    // Three literal SELECTs joined by UNION; the first alias names the single column TABLE_TYPE
    // and UNION drops duplicate rows.
    return runQuery("SELECT 'VIEW' 'TABLE_TYPE' UNION SELECT 'TABLE' UNION SELECT 'SYSTEM TABLE'");
  }

  public String getTimeDateFunctions() throws JSQLException 
	{
    return "";
  }

  public ResultSet getTypeInfo() throws JSQLException 
	{
    // Runs with @ODBCVer=3, and column index 10, the eleventh column, is renamed to
    // FIXED_PREC_SCALE.
    ResultSet resultSet = runQuery("sp_datatype_info @ODBCVer=3");
    statement.columnInfo.columns[10].name =
    "FIXED_PREC_SCALE";
    return resultSet;
  }

  public String getURL() throws JSQLException 
	{
    return connection.getUrl();
  }

  /**
   * Asks the server for USER_NAME() on its own local statement, so the shared statement field is
   * not touched; the value is read before the finally block closes the result set and statement.
   */
  public String getUserName() throws JSQLException 
	{
		JSQLStatement statement = null;
		JSQLResultSet resultSet = null;
    String username = "";

		try 
		{
			statement = (JSQLStatement)connection.createStatement();
			resultSet = (JSQLResultSet)statement.executeQuery("select USER_NAME()");
			// No row gives null rather than the empty default.
			if (resultSet.next()) 
			{
				username = resultSet.getString(1);
				return username;
			}
			else return null;
		}
		finally
		{
			try
			{
				// The result set closes before its statement; the inner finally clears the locals
				// even if a close throws.
				if (resultSet != null) resultSet.close();
				if (statement != null) statement.close();
			}
			finally
			{
				resultSet = null;
				statement = null;
			}
		}
  }

  public ResultSet getVersionColumns(	String catName,
																			String schName,
																			String tblName) throws JSQLException
	{
    String previousCatalog=null;
    try {
      previousCatalog=switchCatalog(catName);
    }catch(SQLException se) {
      return emptyResultSet();
    }

    String procedure = "exec sp_special_columns ";
    // The leading space and comma follow buildQueryArgs' trailing space, so the parameters stay
    // separated.
    String args = " ,@ODBCVer=3, @col_type= 'V', @scope ='T', @nullable = 'U'";
    String query = buildQueryArgs(null, catName, schName, tblName, false, null)
      + args;
    ResultSet resultSet = runQuery(procedure + query, previousCatalog);

    statement.columnInfo.columns[4].name = "COLUMN_SIZE";
    statement.columnInfo.columns[5].name = "BUFFER_LENGTH";
    statement.columnInfo.columns[6].name = "DECIMAL_DIGITS";

    if (previousCatalog != null) {
      connection.setCatalog(previousCatalog);
    }
    return resultSet;
  }

  public boolean isCatalogAtStart() throws JSQLException 
	{
    return true;
  }

  public boolean isReadOnly() throws JSQLException 
	{
    return false;
  }

  public boolean nullPlusNonNullIsNull() throws JSQLException 
	{
    return false;
  }

  public boolean nullsAreSortedAtEnd() throws JSQLException 
	{
    return false;
  }

  public boolean nullsAreSortedAtStart() throws JSQLException 
	{
    return false;
  }

  public boolean nullsAreSortedHigh() throws JSQLException 
	{
    // Of the four null-sorting methods only this one returns true.
    return true;
  }

  public boolean nullsAreSortedLow() throws JSQLException 
	{
    return false;
  }

  public boolean storesLowerCaseIdentifiers() throws JSQLException 
	{
    return false;
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws JSQLException 
	{
    return false;
  }

  public boolean storesMixedCaseIdentifiers() throws JSQLException 
	{
    return true;
  }

  public boolean storesMixedCaseQuotedIdentifiers() throws JSQLException 
	{
    return true;
  }

  public boolean storesUpperCaseIdentifiers() throws JSQLException 
	{
    return false;
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws JSQLException 
	{
    return false;
  }

  public boolean supportsAlterTableWithAddColumn() throws JSQLException 
	{
    return true;
  }

  public boolean supportsAlterTableWithDropColumn() throws JSQLException 
	{
    return false;
  }

  public boolean supportsANSI92EntryLevelSQL() throws JSQLException 
	{
    return true;
  }

  public boolean supportsANSI92FullSQL() throws JSQLException 
	{
    return false;
  }

  public boolean supportsANSI92IntermediateSQL() throws JSQLException 
	{
    return false;
  }

  public boolean supportsCatalogsInDataManipulation() throws JSQLException 
	{
    return true;
  }

  public boolean supportsCatalogsInIndexDefinitions() throws JSQLException 
	{
    return true;
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws JSQLException 
	{
    return true;
  }

  public boolean supportsCatalogsInProcedureCalls() throws JSQLException 
	{
    return false;
  }

  public boolean supportsCatalogsInTableDefinitions() throws JSQLException 
	{
    return false;
  }

  public boolean supportsColumnAliasing() throws JSQLException 
	{
    return true;
  }

  public boolean supportsConvert() throws JSQLException 
	{
    return true;
  }

  public boolean supportsConvert(int t1, int t2) throws JSQLException 
	{
    // Every pair of types is reported as convertible; t1 and t2 are not examined.
    return true;
  }

  public boolean supportsCoreSQLGrammar() throws JSQLException 
	{
    return true;
  }

  public boolean supportsCorrelatedSubqueries() throws JSQLException 
	{
    return true;
  }

  public boolean supportsDataDefinitionAndDataManipulationTransactions() 
	{
    return true;
  }

  public boolean supportsDataManipulationTransactionsOnly() throws JSQLException 
	{
    return false;
  }

  public boolean supportsDifferentTableCorrelationNames() throws JSQLException 
	{
    return false;
  }

  public boolean supportsExpressionsInOrderBy() throws JSQLException 
	{
    return true;
  }

  public boolean supportsExtendedSQLGrammar() throws JSQLException 
	{
    return false;
  }

  public boolean supportsFullOuterJoins() throws JSQLException 
	{
    return false;
  }

  public boolean supportsGroupBy() throws JSQLException 
	{
    return true;
  }

  public boolean supportsGroupByBeyondSelect() throws JSQLException 
	{
    return false;
  }

  public boolean supportsGroupByUnrelated() throws JSQLException 
	{
    return true;
  }

  public boolean supportsIntegrityEnhancementFacility() throws JSQLException 
	{
    return true;
  }

  public boolean supportsLikeEscapeClause() throws JSQLException 
	{
    return true;
  }

  public boolean supportsLimitedOuterJoins() throws JSQLException 
	{
    return false;
  }

  public boolean supportsMinimumSQLGrammar() throws JSQLException 
	{
    return true;
  }

  public boolean supportsMixedCaseIdentifiers() throws JSQLException 
	{
    return false;
  }

  public boolean supportsMixedCaseQuotedIdentifiers() throws JSQLException 
	{
    return false;
  }

  public boolean supportsMultipleResultSets() throws JSQLException 
	{
    return true;
  }

  public boolean supportsMultipleTransactions() throws JSQLException 
	{
    return true;
  }

  public boolean supportsNonNullableColumns() throws JSQLException 
	{
    return true;
  }

  public boolean supportsOpenCursorsAcrossCommit() throws JSQLException 
	{
    return true;
  }

  public boolean supportsOpenCursorsAcrossRollback() throws JSQLException 
	{
    return true;
  }

  public boolean supportsOpenStatementsAcrossCommit() throws JSQLException 
	{
    return true;
  }

  public boolean supportsOpenStatementsAcrossRollback() throws JSQLException 
	{
    return true;
  }

  public boolean supportsOrderByUnrelated() throws JSQLException 
	{
    return false;
  }

  public boolean supportsOuterJoins() throws JSQLException 
	{
    return true;
  }

  public boolean supportsPositionedDelete() throws JSQLException 
	{
    return true;
  }

  public boolean supportsPositionedUpdate() throws JSQLException 
	{
    return true;
  }

  public boolean supportsSchemasInDataManipulation() throws JSQLException 
	{
    return true;
  }

  public boolean supportsSchemasInIndexDefinitions() throws JSQLException 
	{
    return true;
  }

  public boolean supportsSchemasInPrivilegeDefinitions() throws JSQLException 
	{
    return true;
  }

  public boolean supportsSchemasInProcedureCalls() throws JSQLException 
	{
    return true;
  }

  public boolean supportsSchemasInTableDefinitions() throws JSQLException 
	{
    return true;
  }

  public boolean supportsSelectForUpdate() throws JSQLException 
	{
    return true;
  }

  public boolean supportsStoredProcedures() throws JSQLException 
	{
    return true;
  }

  public boolean supportsSubqueriesInComparisons() throws JSQLException 
	{
    return true;
  }

  public boolean supportsSubqueriesInExists() throws JSQLException 
	{
    return true;
  }

  public boolean supportsSubqueriesInIns() throws JSQLException 
	{
    return true;
  }

  public boolean supportsSubqueriesInQuantifieds() throws JSQLException 
	{
    return true;
  }

  public boolean supportsTableCorrelationNames() throws JSQLException 
	{
    return true;
  }

  public boolean supportsTransactionIsolationLevel(int level) throws JSQLException 
	{
    // Every isolation level is reported as supported, whatever value level holds.
    return true;
  }

  public boolean supportsTransactions() throws JSQLException 
	{
    return true;
  }

  public boolean supportsUnion() throws JSQLException 
	{
    return true;
  }

  public boolean supportsUnionAll() throws JSQLException 
	{
    return true;
  }

  public boolean usesLocalFilePerTable() throws JSQLException 
	{
    return false;
  }

  public boolean usesLocalFiles() throws JSQLException 
	{
    return false;
  }

	/**
	 *
	 * Retrieves whether the database supports the given result set type.
	 */
	public boolean supportsResultSetType(int type) throws JSQLException
	{
		// JDBC resultset types
		// ResultSet.TYPE_FORWARD_ONLY
		// ResultSet.TYPE_SCROLL_INSENSITIVE
		// ResultSet.TYPE_SCROLL_SENSITIVE
		return true;
	}

	/**
	 *
	 * Retrieves whether the database supports the concurrency type in combination with the given
	 * result set type.
	 */
	public boolean supportsResultSetConcurrency(int type,
						int concurrency) throws JSQLException
	{
		// JDBC Concurrency Types
		//ResultSet.CONCUR_READ_ONLY
		//ResultSet.CONCUR_UPDATABLE

		return true;
	}

	/**
	 * Retrieves whether for the given type of ResultSet object, the result set's own updates are visible.
	 */
	public boolean ownUpdatesAreVisible(int type) throws JSQLException
	{
		return true;
	}

	/**
	 * Retrieves whether a result set's own deletes are visible.
	 */
	public boolean ownDeletesAreVisible(int type) throws JSQLException
	{
		return true;
	}

	/**
	 * Retrieves whether a result set's own inserts are visible.
	 */
	public boolean ownInsertsAreVisible(int type) throws JSQLException
	{
		return true;
	}

	/**
	 * Retrieves whether updates made by others are visible.
	 */
	public boolean othersUpdatesAreVisible(int type) throws JSQLException
	{
		return true;
	}

	/**
	 * Retrieves whether deletes made by others are visible.
	 */
	public boolean othersDeletesAreVisible(int type) throws JSQLException
	{
		// Only TYPE_SCROLL_INSENSITIVE gets false; forward-only, sensitive and any other int value
		// get true.
		if (type == ResultSet.TYPE_SCROLL_INSENSITIVE)
			return false;
		else
			return true;
	}

	/**
	 * Retrieves whether inserts made by others are visible.
	 */
	public boolean othersInsertsAreVisible(int type) throws JSQLException
	{
		// Same rule as othersDeletesAreVisible.
		if (type == ResultSet.TYPE_SCROLL_INSENSITIVE)
			return false;
		else
			return true;
	}

	/**
	 * Retrieves whether or not a visible row update can be detected
	 * by calling ResultSet.rowUpdated.
	 */
	public boolean updatesAreDetected(int type) throws JSQLException
	{
		return false;
	}

	/**
	 * Retrieves whether or not a visible row delete can be detected
	 * by calling ResultSet.rowDeleted.
	 */
	public boolean deletesAreDetected(int type) throws JSQLException
	{
		return true;
	}

	/**
	 * Retrieves whether or not a visible row insert can be detected
	 * by calling ResultSet.rowInserted.
	 */
	public boolean insertsAreDetected(int type) throws JSQLException
	{
		return false;
	}

	/**
	 * Retrieves whether this database supports batch updates.
	 */
	public boolean supportsBatchUpdates() throws JSQLException
	{
		return true;
	}

	/**
	 * Retrieves a description of the user-defined types (UDTs)
	 * defined in a particular schema.
	 */
	public ResultSet getUDTs(String catalog,
						String schemaPattern,
						String typeNamePattern,
						int[] types) throws JSQLException
	{
		String previousCatalog=null;
		try
		{
			// A catalog that cannot be selected gives an empty result set, as in the other
			// lookups.
			previousCatalog=switchCatalog(catalog);
		}
		catch(SQLException se)
		{
			return emptyResultSet();
		}

		// Run sp_tables on a dummy table name to get a result set whose column list is then replaced
		String query = "exec sp_tables @table_qualifier = null, @table_owner = null, "
					+ "@table_name = 'getUDTDummy'";
		// Runs through the two-argument runQuery, so a failed query also puts the catalog back.
		ResultSet resultSet = runQuery(query, previousCatalog);
		ColumnList origCols = statement.columnInfo;
		// A new seven-entry list holding the JDBC UDT column names, filled in order as i runs from
		// 0 to 6.
		ColumnList newCols = new ColumnList(7);
		int i=0;
		newCols.columns[i++] = new ColumnDescription("TYPE_CAT");
		newCols.columns[i++] = new ColumnDescription("TYPE_SCHEM");
		newCols.columns[i++] = new ColumnDescription("TYPE_NAME");
		newCols.columns[i++] = new ColumnDescription("CLASS_NAME");
		newCols.columns[i++] = new ColumnDescription("DATA_TYPE");
		newCols.columns[i++] = new ColumnDescription("REMARKS");
		newCols.columns[i++] = new ColumnDescription("BASE_TYPE");

		// Swapping the statement's column list makes the result report UDT column names while its
		// rows still come from the sp_tables call.
		statement.columnInfo=newCols;
		if (previousCatalog != null)
		{
			connection.setCatalog(previousCatalog);
		}
		return resultSet;
	}

	/**
	 * Retrieves the connection that produced this metadata object.
	 */
	public Connection getConnection() throws JSQLException
	{
		// Returns the same connection object given to the constructor.
		return connection;
	}

	/**
	 * Indicates whether the SQLSTATEs returned by SQLException.getSQLState
	 * is X/Open (now known as Open Group) SQL CLI or SQL:2003.
	 */
	public int getSQLStateType() throws JSQLException
	{
		// The connection's xopenStates flag selects X/Open states; a null connection falls back to
		// SQL:1999 states.
		if (connection != null)
		{
			if (connection.xopenStates)
				return sqlStateXOpen;
			else
				return sqlStateSQL99;
		}
		return sqlStateSQL99;
	}

	public boolean locatorsUpdateCopy() throws SQLException
	{
		return true;
	}

	/**
	 * Retrieves the major JDBC version number for this
	 * driver.
	 */
	public int getJDBCMajorVersion() throws JSQLException
	{
		// JDBC 3.0 is reported: major 3 here and minor 0 below.
		return 3;
	}

	/**
	 * Retrieves the minor JDBC version number for this
	 * driver.
	 */
	public int getJDBCMinorVersion() throws JSQLException
	{
		return 0;
	}

	/**
	 * Retrieves the major version number of the underlying database.
	 */
	public int getDatabaseMajorVersion() throws JSQLException
	{
		// Takes the text before the first dot, so "8.00.194" gives "8" and thus 8; with no dot, or
		// a dot at index 0, the whole string is parsed.
		String version = connection.sSQLServerVersion;
		int idx = version.indexOf('.');
		if (idx > 0)
			version = version.substring(0,idx);

		int vrs = 0;
		try
		{
			// A non-numeric part gives 0 instead of an exception.
			vrs = (new Integer(version)).intValue();
		}
		catch (NumberFormatException ex)
		{
			vrs = 0;
		}
		return vrs;
	}

	/**
	 * Retrieves the minor version number of the underlying database.
	 */
	public int getDatabaseMinorVersion() throws JSQLException
	{
		String version = connection.sSQLServerVersion;
		int idx = version.indexOf('.');
		// The second dot is searched for from just after the first, so "8.00.194" gives indexes 1
		// and 4 and the text "00", which parses to 0.
		int idx2 = version.indexOf('.', idx+1);
		// Without two dots the whole string is parsed, so "9.1" fails to parse and yields 0.
		if ((idx > 0) && (idx2 > 0))
			version = version.substring(idx+1, idx2);

		int vrs = 0;
		try
		{
			vrs = (new Integer(version)).intValue();
		}
		catch (NumberFormatException ex)
		{
			vrs = 0;
		}
		return vrs;
	}

	/**
	 * Retrieves the default holdability of this ResultSet object.
	 */
	public int getResultSetHoldability() throws JSQLException
	{
		// Cursors are reported as held across commits by default.
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	/**
	 * Retrieves whether the supplied resultset holdability is supported.
	 */
	public boolean supportsResultSetHoldability(int type) throws JSQLException
	{
		return true;
	}

	/**
	 * Retrieves a description of the given attribute of
	 * the given type for a user-defined type (UDT) that is available in
	 * the given schema and catalog.
	 */
	public ResultSet getAttributes(String catalog,
							String schemaPattern,
							String typeNamePattern,
							String attributeNamePattern) throws JSQLException
	{
		// Returns a result set on a new statement with no query run, instead of throwing;
		// getSuperTables and getSuperTypes do the same.
		return emptyResultSet();
	}

	/**
	 * Retrieves the sub-tables that are available in the
	 * given table within the given schema and catalog.
	 */
	public ResultSet getSuperTables(String catalog,
							String schemaPattern,
							String tableNamePattern) throws JSQLException
	{
		return emptyResultSet();
	}

	/**
	 * Retrieves the hierarchy of the user-defined types (UDTs) that
	 * are available in the given schema and catalog.
	 */
	public ResultSet getSuperTypes(String catalog,
							String schemaPattern,
							String typeNamePattern) throws JSQLException
	{
		return emptyResultSet();
	}

	public boolean supportsStatementPooling() throws SQLException
	{
		return true;
	}

	/**
	 * Retrieves whether this database supports the retrieval of keys
	 * auto-generated by statement execution.
	 */
	public boolean supportsGetGeneratedKeys() throws JSQLException
	{
		return true;
	}

	/**
	 * Retrieves whether this database supports more than one open
	 * ResultSet object at the same time
	 */
	public boolean supportsMultipleOpenResults() throws JSQLException
	{
		return true;
	}

	/**
	 * Retrieves whether this database supports named parameters to callable statements.
	 */
	public boolean supportsNamedParameters() throws JSQLException
	{
		return true;
	}

	/**
	 * Retrieves whether this database supports savepoints.
	 */
	public boolean supportsSavepoints() throws JSQLException
	{
		return true;
	}

	public java.sql.RowIdLifetime getRowIdLifetime() throws JSQLException {
		// ROWID_UNSUPPORTED tells callers that row ids are not offered.
		return java.sql.RowIdLifetime.ROWID_UNSUPPORTED;
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws JSQLException {
		// Only the no-argument getSchemas runs a query; this variant throws the driver's
		// unsupported-feature exception.
		throw DataTypes.unsupportedFeature("getSchemas with a pattern");
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws JSQLException {
		return true;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws JSQLException {
		return false;
	}

	public ResultSet getClientInfoProperties() throws JSQLException {
		throw DataTypes.unsupportedFeature("getClientInfoProperties");
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws JSQLException {
		// Function lookups throw the unsupported-feature exception rather than returning an empty
		// result set.
		throw DataTypes.unsupportedFeature("getFunctions");
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws JSQLException {
		throw DataTypes.unsupportedFeature("getFunctionColumns");
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws JSQLException {
		throw DataTypes.unsupportedFeature("getPseudoColumns");
	}

	public boolean generatedKeyAlwaysReturned() throws JSQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws JSQLException {
		// Only a type this object already is, such as DatabaseMetaData, is returned; any other
		// type throws.
		if (iface.isInstance(this)) return iface.cast(this);
		throw DataTypes.unsupportedFeature("unwrap to " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws JSQLException {
		// Same test as unwrap, answered as a boolean instead of throwing.
		return iface.isInstance(this);
	}
}
