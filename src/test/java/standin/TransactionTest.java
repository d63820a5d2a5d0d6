package standin;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.Test;

/** J9: transactions, which the driver runs with the IF @@TRANCOUNT ... texts and SAVE TRAN. */
public class TransactionTest extends StandInBase {

    private int rows() throws Exception {
        return ((Number) one("select count(*) from Tx")).intValue();
    }

    @Test
    public void commitRollbackIsolationAndSavepoints() throws Exception {
        table("Tx", "a int");
        try (Statement s = con.createStatement()) {
            con.setAutoCommit(false);
            // The transaction is open as soon as auto-commit is off, before any statement runs.
            assertEquals(1, ((Number) one("select @@TRANCOUNT")).intValue());
            s.executeUpdate("insert into Tx values (1)");
            con.commit();
            s.executeUpdate("insert into Tx values (2)");
            con.rollback();
            // Only row 1 survives, because its commit came before the rolled-back insert of 2.
            assertEquals(1, rows());
            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation());
            s.executeUpdate("insert into Tx values (3)");
            Savepoint named = con.setSavepoint("one");
            s.executeUpdate("insert into Tx values (4)");
            Savepoint unnamed = con.setSavepoint();
            s.executeUpdate("insert into Tx values (5)");
            // The table holds 1, 3, 4 and 5; rolling back to the unnamed savepoint removes 5,
            // leaving 3 rows, and rolling back to "one" removes 4, leaving 2.
            con.rollback(unnamed);
            assertEquals(3, rows());
            con.rollback(named);
            assertEquals(2, rows());
            con.commit();
            con.setAutoCommit(true);
            // Once auto-commit is back on, no transaction is left open.
            assertEquals(0, ((Number) one("select @@TRANCOUNT")).intValue());
            assertEquals(2, rows());
        }
    }

    @Test
    public void turningAutoCommitBackOnCommitsTheOpenTransaction() throws Exception {
        table("Tx", "a int");
        con.setAutoCommit(false);
        con.createStatement().executeUpdate("insert into Tx values (1)");
        // There is no commit call; switching auto-commit back on commits the insert.
        con.setAutoCommit(true);
        assertEquals(1, rows());
    }

    @Test
    public void transactionStatementsOutOfPlaceFail() throws Exception {
        // In auto-commit mode no transaction is open, so COMMIT, ROLLBACK and SAVE each fail with
        // their own number.
        assertEquals(3902, errorOf("COMMIT TRAN"));
        assertEquals(3903, errorOf("ROLLBACK TRAN"));
        assertEquals(628, errorOf("SAVE TRAN s1"));
    }
}
