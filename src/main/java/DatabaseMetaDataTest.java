/*
 * Verifies that index metadata can be read for each table while the table listing is still open.
 * It creates three tables named NestedRSMeta0 to NestedRSMeta2 and iterates getTables over that
 * name prefix. For every table found it opens getIndexInfo, counts the rows and expects exactly
 * one. Finding fewer than three tables in total is also reported.
 */
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *      This test gets the tables and then calls getIndexInfo on the tables.
 */
class DatabaseMetaDataTest extends TestBase
{
	public DatabaseMetaDataTest(TestLogger logger)
	{
		super(logger);
	}

	public void runTest(DbConnection context)
	{
        int numTables = 3;
        // setup tables for the test
        for(int i = 0; i < numTables; i++)
        {
			// Column type names are taken from the context's helpers rather than written out
			// literally.
			this.createTable(context, "NestedRSMeta" +i,
				"(FLDDate "+context.getDateTimeTypeName() + ", " +
				"FLDTime " + context.getDateTimeType() + ", " +				
                "FLDTimestamp " + context.getTimestampType() + ", " +				
                "FLDInt INTEGER)");

		}
        int count = 0;
        try
        {
            DatabaseMetaData meta = context.connection.getMetaData();
            // % is the LIKE wildcard, so any table whose name starts with NestedRSMeta is listed;
            // that is why the final check only rejects too few tables.
            ResultSet rsOuter = meta.getTables(null, null, "NestedRSMeta%", null); 
            while(rsOuter.next())
            {
                String tableName = rsOuter.getString("Table_Name");
                // Passing false, false asks for all indexes, unique or not, with exact rather than
                // approximate values. This inner result set is opened while rsOuter is still
                // positioned on a row.
                ResultSet rsInner = meta.getIndexInfo(null, null, tableName, false, false);
                int indexCount = 0;
                while(rsInner.next())
                {
                    String indexName = rsInner.getString("Index_Name");
                    indexCount++;
                }
                // Closing it before rsOuter advances keeps at most one inner result set open at a
                // time.
                rsInner.close();
                if(indexCount != 1)
                {
                    reporter.reportFailure(this, "Wrong index count:" + indexCount);
                }
                count++;
            }
            rsOuter.close();
            if(count < numTables)
            {
                reporter.reportFailure(this, "Wrong table count:" + count);
            }
        }
        catch(SQLException exc2)
        {
            reporter.reportError(this, exc2);
        }
	}
}
