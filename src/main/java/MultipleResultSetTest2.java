/*
 * Checks that two result sets from separate statements on one connection can stay open and be read
 * in interleaved order. It fills a two-column table and a three-column table with four rows each,
 * then opens a SELECT * on both. It reads metadata from the first, drains the second, drains the
 * first, and reads metadata from the second after it is exhausted. Column counts of 2 and 3 and
 * row counts of 4 are expected.
 */
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *      This Test creates two tables and keeps a result set open on each
 *          of them at the same time.
 */
class MultipleResultSetTest2 extends TestBase
{
	public MultipleResultSetTest2(TestLogger logger)
	{
		super(logger);
	}

	public void runTest(DbConnection context)
	{
        createTable(context, "MultipleStat1", "(FLD1 INTEGER, FLD2 INTEGER)");
        createTable(context, "MultipleStat2", "(FLD1 INTEGER, FLD2 INTEGER, FLD3 INTEGER)");

		try
		{
            Statement stmt1 = context.connection.createStatement();
            Statement stmt2 = context.connection.createStatement();

            int rows = 4;
            for(int i = 0; i < rows; i++)
            {
                // Each iteration adds one row to both tables, so after the loop each table holds
                // rows (4) rows.
                stmt1.executeUpdate("INSERT INTO MultipleStat1 (FLD1, FLD2) VALUES (0, 1)");
                // Only FLD1 and FLD2 are given, so FLD3 is left at its default in every row.
                stmt2.executeUpdate("INSERT INTO MultipleStat2 (FLD1, FLD2) VALUES (0, 2)");
            }

            // New statements are used for the queries, so both result sets are open before either
            // has been read.
            Statement stmtA = context.connection.createStatement();
            Statement stmtB = context.connection.createStatement();
            ResultSet rs1 = stmtA.executeQuery("SELECT * from MultipleStat1");
            ResultSet rs2 = stmtB.executeQuery("SELECT * from MultipleStat2");

            ResultSetMetaData rsmd1 = rs1.getMetaData();
            
            int count1 = 0;
            int columnCount1 = rsmd1.getColumnCount();
            if(columnCount1 != 2)
            {
				reporter.reportFailure(this, "Incorrect column count set1 :" + columnCount1);
            }
 
           // rs2 is drained while rs1 is still open and unread. Both tables hold the same number
           // of rows, so comparing the result with rows works for either set.
           while(rs2.next())
           {
               count1++;
           }
            if(count1 != rows)
            {
				reporter.reportFailure(this, "Incorrect rows in result set1 :" + count1);
            }

            int count2 = 0;
            while(rs1.next())
            {
                count2++;
            }
            if(count2 != rows)
            {
				reporter.reportFailure(this, "Incorrect rows in result set2 :" + count2);
            }
            // Metadata is fetched from rs2 after next() has returned false, which checks that it
            // is still reachable once the rows are exhausted.
            ResultSetMetaData rsmd2 = rs2.getMetaData();
            int columnCount2 = rsmd2.getColumnCount();
            if(columnCount2 != 3)
            {
				reporter.reportFailure(this, "Incorrect column count set2 :" + columnCount2);
            }
        }
        catch(SQLException exc2)
        {
					reporter.reportError(this, exc2);
        }
	}
}
