/*
 * Queries the connection's DatabaseMetaData and reports each capability that differs from what the
 * test expects. Transaction support is required of every connection; the remaining checks run only
 * when the connection's type code is 'S'. Each mismatch is reported and checking goes on.
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

class MetaDataTest2 extends TestBase {
  public MetaDataTest2(TestLogger logger) {
    super(logger);
  }

  public void runTest(DbConnection context) {
    try {
      DatabaseMetaData dmd = context.connection.getMetaData();
      // This check runs for every connection, before the type-code branch.
      if (dmd.supportsTransactions() == false) {
        logger.reportFailure(this, "Must support transactions");
      }
      // Expected profile for type code 'S': read-committed default isolation, catalog name before
      // the table name, and ORDER BY and GROUP BY on expressions and on columns not in the select
      // list.
      if (context.getDbTypeCode() == 'S') {
        int isolation = dmd.getDefaultTransactionIsolation();
        if (isolation != Connection.TRANSACTION_READ_COMMITTED) {
            logger.reportFailure(this, "Default isolation for SQL Server should be READ_COMMITED:"+isolation);
        }
        
        boolean b = dmd.isCatalogAtStart();
        if (b == false) {
            logger.reportFailure(this, "SQL Server catalog at start should be TRUE:");
        }
        b = dmd.supportsExpressionsInOrderBy();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsExpressionsInOrderBy should be TRUE");
        }
        b = dmd.supportsOrderByUnrelated();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsOrderByUnRelated should be TRUE");
        }
        b = dmd.supportsGroupBy();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsGroupBy should be TRUE");
        }
        b = dmd.supportsGroupByUnrelated();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsGroupByUnRelated should be TRUE");
        }
        
        // Identifiers are expected to be stored in mixed case but compared without regard to case,
        // so supportsMixedCaseIdentifiers must be false, storesMixedCaseIdentifiers true, and the
        // upper-case and lower-case forms both false.
        b = dmd.supportsMixedCaseIdentifiers();
        if (b == true) {
            logger.reportFailure(this, "SQL Server bsupportsMixedCaseIdentifiers should be FALSE");
        }
        b = dmd.storesMixedCaseIdentifiers();
        if (b == false) {
            logger.reportFailure(this, "SQL Server bstoresMixedCaseIdentifiers should be TRUE");
        }
        b = dmd.storesLowerCaseIdentifiers();
        if (b == true) {
            logger.reportFailure(this, "SQL Server bstoresLowerCaseIdentifiers should be FALSE");
        }
        b = dmd.storesUpperCaseIdentifiers();
        if (b == true) {
            logger.reportFailure(this, "SQL Server bstoresUpperCaseIdentifiers should be FALSE");
        }
        // Catalog qualifiers must be accepted in all five contexts: data manipulation, index,
        // privilege, procedure call and table definitions.
        b = dmd.supportsCatalogsInDataManipulation();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsCatalogsInDataManipulation should be TRUE");
        }
        b = dmd.supportsCatalogsInIndexDefinitions();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsCatalogsInIndexDefinitions should be TRUE");
        }
        b = dmd.supportsCatalogsInPrivilegeDefinitions();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsCatalogsInPrivilegeDefinitions"+
            "should be TRUE");
        }
        b = dmd.supportsCatalogsInProcedureCalls();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsCatalogsInProcedureCalls should be TRUE");
        }
        b = dmd.supportsCatalogsInTableDefinitions();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsCatalogsInTableDefinitions should be TRUE");
        }
        
        // Schema qualifiers get the same five checks as catalogs.
        b = dmd.supportsSchemasInDataManipulation();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsSchemasInDataManipulation should be TRUE");
        }
        b = dmd.supportsSchemasInIndexDefinitions();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsSchemasInIndexDefinitions should be TRUE");
        }
        b = dmd.supportsSchemasInPrivilegeDefinitions();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsSchemasInPrivilegeDefinitions"+
            "should be TRUE");
        }
        b = dmd.supportsSchemasInProcedureCalls();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsSchemasInProcedureCalls should be TRUE");
        }
        b = dmd.supportsSchemasInTableDefinitions();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsSchemasInTableDefinitions should be TRUE");
        }

        // Commit and rollback are expected to close open cursors but keep statements open.
        b = dmd.supportsOpenCursorsAcrossCommit();
        if (b == true) {
            logger.reportFailure(this, "SQL Server supportsOpenCursorsAcrossCommit should be FALSE");
        }
        b = dmd.supportsOpenCursorsAcrossRollback();
        if (b == true) {
            logger.reportFailure(this, "SQL Server supportsOpenCursorsAcrossRollback should be FALSE");
        }
        b = dmd.supportsOpenStatementsAcrossCommit();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsOpenStatementsAcrossCommit should be TRUE");
        }
        b = dmd.supportsOpenStatementsAcrossRollback();
        if (b == false) {
            logger.reportFailure(this, "SQL Server supportsOpenStatementsAcrossRollback should be TRUE");
        }
        // Each function list is a comma-separated string, and an empty one means no functions of
        // that kind are advertised.
        String str = dmd.getStringFunctions();
        if (str.length() == 0) {
            logger.reportFailure(this, "SQL Server No String Functions");
        }
        str = dmd.getNumericFunctions();
        if (str.length() == 0) {
            logger.reportFailure(this, "SQL Server No Numeric Functions");
        }
        str = dmd.getSystemFunctions();
        if (str.length() == 0) {
            logger.reportFailure(this, "SQL Server No System Functions");
        }
        str = dmd.getTimeDateFunctions();
        if (str.length() == 0) {
            logger.reportFailure(this, "SQL Server No DateTime Functions");
        }
        
        // Positioned DELETE and UPDATE through cursors must both be reported as supported.
        b = dmd.supportsPositionedDelete();
        if (b == false) {
            logger.reportFailure(this, "SQL Server Should support positioned deletes");
        }
        b = dmd.supportsPositionedUpdate();
        if (b == false) {
            logger.reportFailure(this, "SQL Server Should support positioned updates");
        }
        
      }
    } catch (SQLException e) {
      // The first SQLException skips every check after it, so one thrown error can hide later
      // mismatches.
      logger.reportError(this, e);
    }
  }
}
