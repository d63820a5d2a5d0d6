/*
 * Calls stored procedures through CallableStatement and through plain statements against url(). It
 * covers in, out and in-out parameters by index and by name, return status, parameter metadata,
 * the order in which counts, rows and outputs arrive, conversion of outputs, and update counts
 * from triggers. Each test recreates its own procedures and tables.
 */
package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J4: stored procedures called through CallableStatement, by RPC and by text, and triggers. */
public class CallableStatementTest extends StandInBase {

    private void proc(String name, String definition) throws Exception {
        try (Statement s = con.createStatement()) {
            // errorOf gives 0 when the drop works; otherwise a second drop must fail with 3701, so
            // any other failure stops the test before create runs.
            if (errorOf("drop procedure " + name) != 0) assertEquals(3701, errorOf("drop procedure " + name));
            s.executeUpdate("create procedure " + name + " " + definition);
        }
    }

    /** The results of a statement as counts and "rs:<first column of each row>", in order. */
    private static List<String> walk(Statement s, boolean resultSet) throws Exception {
        List<String> seen = new ArrayList<>();
        // The loop runs while the current result is a result set or a count, and ends when
        // getMoreResults is false and getUpdateCount is -1. For an insert followed by a one-row
        // select, it gives [1, rs:1;].
        for (boolean rs = resultSet; rs || s.getUpdateCount() != -1; rs = s.getMoreResults()) {
            if (!rs) {
                seen.add(String.valueOf(s.getUpdateCount()));
                continue;
            }
            StringBuilder rows = new StringBuilder("rs:");
            try (ResultSet r = s.getResultSet()) {
                while (r.next()) rows.append(r.getString(1)).append(';');
            }
            seen.add(rows.toString());
        }
        return seen;
    }

    @Test
    public void inOutAndInOutParametersNamedParametersReturnStatusAndMetaData() throws Exception {
        // With @i 21 and @t 'text value' (10 bytes), @o is 21 * 2 + 10 = 52 and the status is 22.
        // @v 'ab  ' gains '|', @d moves a day past February's end to 2001-03-01, @m doubles
        // 12.3456 to 24.6912, @b flips from true to false, and @c is 'ab ' padded to six
        // characters.
        proc("J4Types", "(@i int, @v varchar(20) output, @d datetime output, @m money output, @b bit output,"
            + " @c char(6) output, @t text, @o int = 5 output) as begin set @o = @i * 2 + datalength(@t)"
            + " select @v = @v + '|', @d = dateadd(day, 1, @d) select @b = case when @b = 1 then 0 else 1 end"
            + " set @c = left(@v, 3) set @m = @m * 2 return @i + 1 end");
        // Index 1 is the return status, so @i to @o take indexes 2 to 9, which gives 9 parameters;
        // the lower-case j4types still finds J4Types.
        CallableStatement cs = con.prepareCall("{?=call j4types(?,?,?,?,?,?,?,?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt("@i", 21);
        cs.setString(3, "ab  ");
        cs.registerOutParameter(3, Types.VARCHAR);
        cs.setTimestamp(4, Timestamp.valueOf("2001-02-28 10:11:12.5"));
        cs.registerOutParameter(4, Types.TIMESTAMP);
        cs.setBigDecimal(5, new BigDecimal("12.3456"));
        cs.registerOutParameter(5, Types.DECIMAL, 4);
        cs.setBoolean(6, true);
        cs.registerOutParameter(6, Types.BIT);
        cs.registerOutParameter(7, Types.CHAR);
        // Parameter names match without regard to case: @T reaches @t.
        cs.setString("@T", "text value");
        cs.registerOutParameter("@o", Types.INTEGER);
        assertFalse(cs.execute());
        assertEquals(22, cs.getInt(1));
        assertEquals("ab  |", cs.getString(3));
        assertEquals(Timestamp.valueOf("2001-03-01 10:11:12.5"), cs.getTimestamp(4));
        assertEquals(new BigDecimal("24.6912"), cs.getBigDecimal(5));
        assertFalse(cs.getBoolean(6));
        assertEquals("ab    ", cs.getString(7));
        assertEquals(52, cs.getInt("@o"));
        // Index 10 is past the 9 parameters and index 2 is input only; both give SQLState 07009.
        assertEquals("07009", stateOf(() -> cs.setInt(10, 1)));
        assertEquals("07009", stateOf(() -> cs.getInt(2)));

        ParameterMetaData md = cs.getParameterMetaData();
        assertEquals(9, md.getParameterCount());
        assertEquals(ParameterMetaData.parameterModeOut, md.getParameterMode(1));
        assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(2));
        assertEquals(ParameterMetaData.parameterModeInOut, md.getParameterMode(3));
        assertEquals(Types.VARCHAR, md.getParameterType(3));
        // The precision of 20 comes from the declared varchar(20), and the scale of 4 from the
        // money type.
        assertEquals(20, md.getPrecision(3));
        assertEquals("money", md.getParameterTypeName(5));
        assertEquals(4, md.getScale(5));
        assertEquals(Types.TIMESTAMP, md.getParameterType(4));

        // a literal argument takes the text path: the status comes back in the same reply
        CallableStatement text = con.prepareCall("{ ? = call J4TYPES(4, ?, null, 1, 0, null, 'tt') }");
        text.registerOutParameter(1, Types.INTEGER);
        text.setString(2, "x");
        text.executeUpdate();
        // The literal @i of 4 gives a status of 4 + 1 = 5.
        assertEquals(5, text.getInt(1));
    }

    @Test
    public void realAndFloatParametersNameTheirClasses() throws Exception {
        proc("RealFloat", "(@r real, @f float) as select @r, @f");
        ParameterMetaData md = con.prepareCall("{call RealFloat(?, ?)}").getParameterMetaData();
        assertEquals("java.lang.Float java.lang.Double", md.getParameterClassName(1) + " " + md.getParameterClassName(2));
    }

    @Test
    public void getObjectOfAnOutputAfterAnInputSlot() throws Exception {
        proc("J4Gap", "@a int output, @b bigint, @c int output as begin set @a = 1 set @c = @b + 1 end");
        CallableStatement cs = con.prepareCall("{call J4Gap(?,?,?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setLong(2, 5);
        cs.registerOutParameter(3, Types.INTEGER);
        cs.execute();
        // output 3 is the second output column; slot 2, a bigint input, is not its type
        assertEquals(6, cs.getObject(3));
    }

    @Test
    public void aFailedCallWithMaxRowsLeavesNoRowLimitBehind() throws Exception {
        table("J4Two", "n int");
        try (Statement s = con.createStatement()) {
            s.executeUpdate("insert into J4Two values (1) insert into J4Two values (2)");
            CallableStatement cs = con.prepareCall("{call J4Missing(?)}");
            // The row limit is set on a call whose procedure does not exist.
            cs.setMaxRows(1);
            cs.setInt(1, 1);
            assertEquals(2812, errorOf(cs::executeQuery));
            // A plain select on the same connection afterwards still returns both rows, so the
            // failed call left no limit behind; this is checked after both executeQuery and
            // execute.
            assertEquals(List.of("rs:1;2;"), walk(s, s.execute("select n from J4Two")));
            assertEquals(2812, errorOf(cs::execute));
            assertEquals(List.of("rs:1;2;"), walk(s, s.execute("select n from J4Two")));
        }
    }

    /**
     * Returns the SQLState of the SQLException the call throws, or null when the call succeeds.
     */
    private static String stateOf(Call call) {
        try {
            call.run();
            return null;
        } catch (java.sql.SQLException e) {
            return e.getSQLState();
        }
    }

    @Test
    public void resultsAndCountsComeInStatementOrderThenStatusAndOutputs() throws Exception {
        table("J4Rows", "n int");
        // Traced with @k 1: the insert gives a count of 1, the select gives rs:1;, and the update
        // adding 7 gives 1. The assignment select yields no result, select 'two' gives rs:two;,
        // and the delete gives 1. @n holds count(*) = 1 and the status is 3.
        proc("J4Order", "@k int, @n int output as insert into J4Rows values (@k) declare @x int select n from J4Rows"
            + " set @x = 7 update J4Rows set n = n + @x select @n = count(*) from J4Rows select 'two' as 'c', 2 delete from J4Rows return 3");
        CallableStatement cs = con.prepareCall("{?=call J4Order(?,?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, 1);
        cs.registerOutParameter(3, Types.INTEGER);
        assertEquals(List.of("1", "rs:1;", "1", "rs:two;", "1"), walk(cs, cs.execute()));
        assertEquals(3, cs.getInt(1));
        assertEquals(1, cs.getInt(3));
        // outputs read before the results: the rest of the reply is passed over to reach them
        assertTrue(cs.executeQuery().next());
        assertEquals(1, cs.getInt(3));
        assertEquals(3, cs.getInt(1));
    }

    @Test
    public void batchVariablesAndExecWithOutputArguments() throws Exception {
        table("J4Guid", "g uniqueidentifier, n int, s varchar(10)");
        proc("J4Out", "@p1 char(100), @p2 int output, @p3 varchar(8) output as begin set @p2 = len(@p1) set @p3 = @p3 + '  ' end");
        try (Statement s = con.createStatement()) {
            // J4Out sets @snum to len('SOME_STRING') = 11, pads @v from 'ab' to 'ab  ' and returns
            // no status, so @rc is 0; @V reaches @v. The first result is the insert's count, so
            // execute returns false.
            assertFalse(s.execute("DECLARE @a uniqueidentifier SET @a = newId() DECLARE @snum nvarchar(20), @v varchar(10), @rc int"
                + " set @V = 'ab' EXEC @rc = J4Out 'SOME_STRING', @SNUM OUTPUT, @v output"
                + " INSERT into J4Guid (g, n, s) values (@a, @snum, @v) SELECT n, s, @rc FROM J4Guid WHERE g = @a"));
            assertEquals(1, s.getUpdateCount());
            assertTrue(s.getMoreResults());
            ResultSet r = s.getResultSet();
            assertTrue(r.next());
            assertEquals(11, r.getInt(1));
            assertEquals("ab  ", r.getString(2));
            assertEquals(0, r.getInt(3));
            // Each malformed exec must fail with its own number: too few arguments, an extra
            // argument, OUTPUT on a parameter not declared for output, an unknown procedure, and
            // an undeclared variable.
            assertEquals(201, errorOf("exec J4Out 'x'"));
            assertEquals(8144, errorOf("declare @n int exec J4Out 'x', @n output, 'y', 1"));
            assertEquals(8162, errorOf("declare @n int exec J4Out @p1 = @n output"));
            assertEquals(2812, errorOf("exec J4Missing 1"));
            assertEquals(137, errorOf("exec J4Out 'x', @undeclared output, 'y'"));
        }
    }

    @Test
    public void anOutputValueGoesBackInTheTypeTheClientSent() throws Exception {
        proc("J4Conv", "@p1 char(32) output as begin select @p1 = 0 end");
        CallableStatement cs = con.prepareCall("{call J4Conv(?)}");
        // Registered as INTEGER, the char(32) output '0' comes back as the integer 0.
        cs.registerOutParameter(1, Types.INTEGER);
        cs.executeUpdate();
        assertEquals(0, cs.getInt(1));
        // Registered as BINARY, the output comes back as 32 bytes: '0' followed by 31 spaces.
        cs.registerOutParameter(1, Types.BINARY);
        cs.execute();
        byte[] expected = new byte[32];
        java.util.Arrays.fill(expected, (byte) ' ');
        expected[0] = '0';
        assertArrayEquals(expected, cs.getBytes(1));
        cs.registerOutParameter(1, Types.TIMESTAMP);
        assertEquals(8114, errorOf(cs::execute));
        cs.registerOutParameter(1, Types.VARCHAR);
        cs.setNull(1, Types.VARCHAR);
        // With a null VARCHAR input, the call still returns the padded char(32) value.
        cs.execute();
        assertEquals("0" + " ".repeat(31), cs.getString(1));
    }

    @Test
    public void triggerCountsComeBeforeTheStatementsOwnAndLastUpdateCountKeepsTheOwn() throws Exception {
        table("J4A", "n int");
        table("J4B", "n int");
        try (Statement s = con.createStatement()) {
            if (errorOf("drop trigger J4Trig") != 0) assertEquals(3701, errorOf("drop trigger J4Trig"));
            s.executeUpdate("insert into J4A values (1) insert into J4A values (2) insert into J4B values (0)");
            // J4A starts with 1 and 2 and J4B with 0; on each update or delete of J4A, the trigger
            // updates every J4B row and adds one more.
            s.executeUpdate("create trigger J4Trig on J4A for update, delete as begin update J4B set n = n + 1 insert into J4B values (9) end");
            assertFalse(s.execute("update J4A set n = n + 1 delete from J4A where n = 3"));
            // The plain statement reports only its own counts: 2 rows updated, then 1 row deleted
            // (the row that is now 3).
            assertEquals(List.of("2", "1"), walk(s, false));
            PreparedStatement ps = con.prepareStatement("update J4A set n = ?");
            ps.setInt(1, 5);
            // The prepared update reports the trigger's counts first (3 J4B rows updated, 1
            // inserted), then its own count of 1.
            assertEquals(List.of("3", "1", "1"), walk(ps, ps.execute()));
            s.executeUpdate("insert into J4A values (1)");
            // An insert fires no trigger, so J4B holds its first row plus one row from each of the
            // three firings: 4.
            assertEquals(4, ((Number) one("select count(*) from J4B")).intValue());
        }
        con.close();
        con = DriverManager.getConnection(url() + "/lastUpdateCount=true");
        PreparedStatement ps = con.prepareStatement("update J4A set n = ? where n > 0");
        ps.setInt(1, 6);
        // With lastUpdateCount=true, the result is the statement's own 2 rows (values 5 and 1),
        // not the trigger's last count.
        assertEquals(2, ps.executeUpdate());
        try (Statement s = con.createStatement()) {
            s.executeUpdate("drop table J4A");
            // Dropping the table removed its trigger, so this drop fails with the same 3701 that
            // proc() tolerates.
            assertEquals(3701, errorOf("drop trigger J4Trig"));
        }
    }
}
