/*
 * For each of six lengths (a large default, 1, 113 and the three lengths around 65536), writes a
 * binary file whose bytes count up modulo 256 and a text file that cycles through 52 characters
 * from 'A'. It stores both in a new table, next to a row of nulls, and reads them back. Reading
 * repeats for single-value and array reads, each with a Statement and a PreparedStatement. Each
 * combination first checks that the null row reports null, then checks every value and the total
 * length of the stream row. On the largest table it also checks reset() and skip() against the
 * marked value. Failures go to the reporter; an SQLException ends the whole run.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Runs as one test through runTest, reporting each failure to the logger given at construction and
 * carrying on where it can.
 */
class BlobClobStreamTest extends TestBase
  {

  public BlobClobStreamTest(TestLogger reporter)
    {
    super(reporter);
    }


  /**
   * Loops nest as table length, then read style, then query kind, then the null row and the stream
   * row, so each table is queried eight times.
   */
  public void runTest(DbConnection cx)
    {
    try
      {
      // Only tableIx 0 keeps the default length, and only that table gets the mark, reset and skip
      // checks.
      for (int tableIx = 0; tableIx < 6; tableIx++)
        {
        int fileSize = 2621440; /* default; special cases below */

        if (tableIx == 1)
          {
          fileSize = 1;
          }

        /* odd number */
        if (tableIx == 2)
          {
          fileSize = 113;
          }

      	/* crossing the 16 bit boundary. */
        if (tableIx == 3)
          {
          // Lengths 65535, 65536 and 65537 sit just below, at and just above 2^16.
          fileSize = 65535;
          }

        if (tableIx == 4)
          {
          fileSize = 65536;
          }

        if (tableIx == 5)
          {
          fileSize = 65537;
          }

        // For 2621440 the mark falls at offset 1310707. For length 1 it is -13, which cnt never
        // equals, so single-value reads set no mark.
        int markPosition = (fileSize / 2) - 13;
        int deltaMarkReset1 = 100;
        // For 2621440 this is 655347. Both deltas are added to the marked offset to pick the value
        // expected after skip().
        int deltaMarkReset2 = (fileSize / 4) - 13;

        FileOutputStream imageFile;
        // first value read after mark(), shared by the blob and clob checks
        int expectMark = 0;
        FileInputStream fiImage = null;

        // create binary input stream.
        File fBinary = new File("streamFileBinary");
        try
          {
          imageFile = new FileOutputStream(fBinary);
          BufferedOutputStream bos = new BufferedOutputStream(imageFile);

          for (int ix = 0; ix < fileSize; ix++)
            {
            // write(int) keeps only the low 8 bits, so the byte at offset ix is ix % 256, which
            // the read loop expects.
            bos.write(ix);
            }

          bos.close();

          // If writing fails, fiImage stays null and that null is what setBinaryStream receives.
          fiImage = new FileInputStream(fBinary);
          }
        catch (Exception e)
          {
          reporter.report(this, e);
          }

        FileWriter charStream;
        FileInputStream fiChar = null;
        File fChar = new File("streamFileChar");
        int alphabetSize = 52;

        // create char input stream.
        try
          {
          charStream = new FileWriter(fChar);

          for (int ix = 0; ix < fileSize; ix++)
            {
            // Offset ix holds 'A' + ix % 52, so offset 52 holds 'A' again; the read loop and the
            // skip checks rebuild the same formula.
            charStream.write('A' + ( ix % alphabetSize ));
            }

          charStream.close();
          fiChar = new FileInputStream(fChar);
          }
        catch (Exception e)
          {
          reporter.report(this, e);
          }

        String tableName = getTableName();
        createTable(cx, tableName, "(ROW_NUM INT, COL_IMAGE IMAGE, COL_TEXT TEXT)");

        String insertStmt = "INSERT INTO " + getTableName() +
                            " (ROW_NUM, COL_IMAGE, COL_TEXT) VALUES (?," +
                            "?,?)";

        PreparedStatement ps = cx.connection.prepareStatement(insertStmt);

        // row 0 holds nulls, row 1 holds the streams
        int rowNum = 0;
        // Row 0 holds SQL NULL in both value columns; the first trial of every pass reads it and
        // expects wasNull().
        ps.setInt(1, rowNum);
        ps.setNull(2, Types.LONGVARBINARY);
        ps.setNull(3, Types.LONGVARCHAR);
        ps.execute();

        rowNum = 1;
        ps.setInt(1, rowNum);
        // The length passed here and for the character stream is fileSize, the exact count written
        // to each file.
        ps.setBinaryStream(2, fiImage, fileSize);

        try
          {
          // The text column is fed through a new reader opened on the file by name.
          ps.setCharacterStream(3,
                                new BufferedReader(new FileReader("streamFileChar")),
                                fileSize);
          }
        catch (FileNotFoundException e)
          {
          reporter.report(this, e);
          }

        ps.execute();

        // read back their contents.
        int retrieveMethod = 0; // Statement = 0 PreparedStatement=1
        int readMethod = 0; // byte=0; byteArray = 1
        Statement s;
        PreparedStatement pr;
        ResultSet rs1;
        InputStream is;

        Reader rdr;

        // Both buffers are reused across all passes; a single read may fill fewer than bufSize
        // elements.
        int bufSize = 32755;
        byte bufferBin[] = new byte[bufSize];
        char bufferChar[] = new char[bufSize];
        // readMethod 0 must run first: readMethod 1 overwrites markPosition with 0, which would
        // move the single-value mark to the start.
        while (readMethod < 2)
          {
          retrieveMethod = 0;
          while (retrieveMethod < 2)
            {
            int readTrials = 2;

            // readTrials 2 queries row 0 (nulls) and readTrials 1 queries row 1 (streams).
            while (readTrials > 0)
              {
              //get blob readers.
              if (retrieveMethod == 0)
                {
                s = cx.connection.createStatement();

                String sel = "SELECT JSQLLOB(COL_IMAGE," + getTableName() +
                             ") , " +
                             "JSQLLOB(COL_TEXT," + getTableName() +
                             ") FROM " + getTableName() +
                             " WHERE ROW_NUM=";

                if (readTrials > 1)
                  {
                  sel += "0";
                  }
                else
                  {
                  sel += "1";
                  }

                rs1 = s.executeQuery(sel);
                }
              else
                {
                pr = cx.connection.prepareStatement(
                    "SELECT JSQLLOB ( COL_IMAGE, " + " " + getTableName() + " ),JSQLLOB(COL_TEXT  ," +
                    getTableName() + ") FROM " + getTableName() +
                    " WHERE ROW_NUM = ?");

                if (readTrials > 1)
                  {
                  pr.setInt(1, 0);
                  }
                else
                  {
                  pr.setInt(1, 1);
                  }

                rs1 = pr.executeQuery();
                }

              rs1.next();

              is = rs1.getBinaryStream(1);
              int recvByte = 0;
              int cnt = 0;
              int bufPos = 0;
              int bufLen = 0;
              int markFlag = 0;
              int setMark = 0;

              // read from getBinaryStream (1); row 0 is null
              if (readTrials > 1)
                {
                // wasNull() refers to column 1, the column last read by getBinaryStream.
                if (rs1.wasNull() == false)
                  {
                  reporter.report(this, "expected null.");
                  }
                }
              else
                {
                try
                  {
                  while (true)
                    {
                    //mark when the read count reaches the mark position
                    if ((readMethod == 0) && (cnt == markPosition) && (markFlag == 0))
                      {
                      // The mark is set before the byte at markPosition is read, so expectMark
                      // becomes that byte, e.g. 1310707 % 256 = 243.
                      is.mark(0);
                      /* this is required for the mark test */
                      markFlag = 1;
                      }

                    if (readMethod == 0)
                      {
                      recvByte = is.read();

                      /* end of stream */
                      if (recvByte < 0)
                        {
                        break;
                        }
                      }
                    else
                      {
                      if (bufPos == 0)
                        {
                        //mark when byte array goes to new.
                        if ((readMethod == 1) && (markFlag == 0))
                          {
                          // Array reads mark just before the first fill, so markPosition becomes 0
                          // and expectMark becomes the first byte, 0. markFlag stays set, so later
                          // fills do not mark again.
                          markPosition = cnt;
                          markFlag = 1;
                          is.mark(0);
                          }

                        // A return of -1 ends the stream; any shorter count sets how much of
                        // bufferBin is valid.
                        bufLen = is.read(bufferBin);

                        if (bufLen < 0)
                          {
                          break;
                          }
                        }

                      // The mask turns the signed byte back into 0 to 255, e.g. a stored -56
                      // becomes 200, so it can be compared with cnt % 256.
                      recvByte = 0xFF & (bufferBin[bufPos++]);

                      // bufLen may be less than bufSize; once the filled part is used, bufPos
                      // returns to 0 and the next pass reads again.
                      if (bufPos >= bufLen)
                        {
                        bufPos = 0;
                        }
                      }

                    // remember the first value read after mark()
                    if ((markFlag != 0) && (setMark == 0))
                      {
                      // expectMark is set only by the first value after the mark, and the text
                      // pass below overwrites it for its own check.
                      expectMark = recvByte;
                      setMark = 1;
                      }

                    try
                      {
                      // On a mismatch cnt stops short, so the length check below also reports.
                      if (recvByte != (cnt % 256))
                        {
                        reporter.report(this,
                                        "wrong blob byte[] value " + recvByte +
                                        " at:" + cnt);
                        break;
                        }
                      }
                    catch (ArrayIndexOutOfBoundsException ae)
                      {
                      reporter.report(this, ae);
                      break;
                      }

                    cnt++;
                    }
                  }
                catch (IOException e)
                  {
                  reporter.report(this, e);
                  }

                // After the stream is read to its end, reset() returns to the mark. The next read
                // must equal expectMark, and each later reset-and-skip lands a known distance past
                // the mark.
                try
                  {
                  //test mark(), reset() and skip() on the first table only
                  if (tableIx == 0)
                    {
                    /* test simple mark-reset */
                    is.reset();
                    recvByte = is.read();

                    if (recvByte != expectMark)
                      {
                      reporter.report(this,
                                      "bad mark zero bin data, got:" +
                                      recvByte + " expect:" + expectMark +
                                      " recvType:" + readMethod);
                      // This break leaves the readTrials loop, not a read loop, so the text checks
                      // and the second trial are skipped for this query kind.
                      break;
                      }

                    /* test skip && later test reset */
                    is.reset();
                    // Worked for 2621440: the mark byte is 243, so skipping 100 should give (243 +
                    // 100) % 256 = 87, the byte at offset 1310807.
                    int expect = (recvByte + deltaMarkReset1) % 256;
                    is.skip(deltaMarkReset1);
                    int recvAfterSkip = is.read();

                    if (recvAfterSkip != expect)
                      {
                      reporter.report(this,
                                      "bad mark near bin data:" + recvAfterSkip +
                                      " " + expect);
                      break;
                      }

                    is.reset();
                    // Worked: 655347 % 256 = 243, so the expected byte is (243 + 243) % 256 = 230.
                    expect = (recvByte + deltaMarkReset2) % 256;
                    is.skip(deltaMarkReset2);
                    recvAfterSkip = is.read();

                    if (recvAfterSkip != expect)
                      {
                      reporter.report(this,
                                      "bad mark far bin data:" + recvAfterSkip +
                                      " " + expect);
                      break;
                      }
                    }
                  }
                catch (IOException e)
                  {
                  reporter.report(this, e);
                  break;
                  }

                // cnt equals fileSize only when every value matched and the stream ended exactly
                // at the written length.
                if (cnt != fileSize)
                  {
                  reporter.report(this, "wrong blob size:" + cnt);
                  }
                }

              rdr = rs1.getCharacterStream(2);
              // The counters are cleared so the text check starts again at offset 0 with no mark
              // set.
              recvByte = 0;
              cnt = 0;
              bufPos = 0;
              markFlag = 0;
              setMark = 0;
              bufLen = 0;

              // read from getCharacterStream (2); row 0 is null
              if (readTrials > 1)
                {
                // wasNull() now refers to column 2, the column just read by getCharacterStream.
                if (rs1.wasNull() == false)
                  {
                  reporter.report(this, "expected null.");
                  }
                }
              else
                {
                try
                  {
                  while (true)
                    {
                    //mark when the read count reaches the mark position
                    if ((readMethod == 0) && (cnt == markPosition) && (markFlag == 0))
                      {
                      rdr.mark(0);
                      markFlag = 1;
                      }

                    if (readMethod == 0)
                      {
                      recvByte = rdr.read();

                      /* end of stream */
                      if (recvByte < 0)
                        {
                        break;
                        }
                      }
                    else
                      {
                      if (bufPos == 0)
                        {
                        //mark before byte array goes to new.
                        if ((readMethod == 1) && (markFlag == 0))
                          {
                          markPosition = cnt;
                          rdr.mark(0);
                          markFlag = 1;
                          }

                        bufLen = rdr.read(bufferChar);

                        if (bufLen < 0)
                          {
                          break;
                          }
                        }

                      // The char widens to int, so it compares directly with the expected
                      // character's code.
                      recvByte = bufferChar[bufPos++];

                      if (bufPos >= bufLen)
                        {
                        bufPos = 0;
                        }
                      }

                    // remember the first value read after mark()
                    if ((markFlag != 0) && (setMark == 0))
                      {
                      expectMark = recvByte;
                      setMark = 1;
                      }

                    try
                      {
                      // Same formula used to write the file: offset cnt holds 'A' + cnt % 52.
                      char expected = ((char) ('A' + (cnt % alphabetSize)));

                      if (recvByte != expected)
                        {
                        reporter.report(this,
                                        "wrong char[] value " + recvByte +
                                        " at:" + cnt);
                        break;
                        }
                      }
                    catch (ArrayIndexOutOfBoundsException ae)
                      {
                      reporter.report(this, ae);
                      break;
                      }

                    cnt++;
                    }
                  }
                catch (IOException e)
                  {
                  reporter.report(this, e);
                  }

                try
                  {
                  //test mark(), reset() and skip() on the first table only
                  if (tableIx == 0)
                    {
                    /* test simple mark-reset */
                    rdr.reset();
                    recvByte = rdr.read();

                    if (recvByte != expectMark)
                      {
                      reporter.report(this,
                                      "bad mark zero char data:" + recvByte);
                      break;
                      }

                    // Turns the marked character back into its index within the 52-character
                    // cycle.
                    recvByte -= 'A';

                    /* test skip && later also test reset */
                    rdr.reset();
                    // Worked for 2621440: the mark is at offset 1310707, index 47, so skipping 100
                    // expects 'A' + (147 % 52) = 'A' + 43.
                    int expect = ('A' +
                                  ((recvByte + deltaMarkReset1) % alphabetSize));
                    rdr.skip(deltaMarkReset1);
                    int recvAfterSkip = rdr.read();

                    if (recvAfterSkip != expect)
                      {
                      reporter.report(this,
                                      "bad mark near char data:" + recvAfterSkip +
                                      " " + expect);
                      break;
                      }

                    rdr.reset();
                    expect = ('A' +
                              ((recvByte + deltaMarkReset2) % alphabetSize));
                    rdr.skip(deltaMarkReset2);
                    recvAfterSkip = rdr.read();

                    if (recvAfterSkip != expect)
                      {
                      reporter.report(this,
                                      "bad mark far char data:" + recvAfterSkip +
                                      " " + expect);
                      break;
                      }
                    }
                  }
                catch (IOException e)
                  {
                  reporter.report(this, e);
                  break;
                  }

                if (cnt != fileSize)
                  {
                  reporter.report(this, "wrong character size:" + cnt);
                  }
                }

              // After the stream row (readTrials 1) is checked, the count reaches 0 and the next
              // query kind begins.
              readTrials--;
              }

            retrieveMethod++;
            }

          readMethod++;
          }
        }
      }
    catch (SQLException e)
      {
      // Any SQLException from setup or a query abandons all remaining tables and combinations.
      reporter.report(this, e);
      }
    }
  }
