package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.Blob;
import java.sql.SQLException;

class JSQLBlobImpl implements Blob, Serializable, Cloneable {
  long length;
  byte[] data;

  JSQLBlobImpl(Blob blob) throws SQLException {
    length = blob.length();
    // Copies the whole content at construction, so later reads do not touch the source blob.
    data = blob.getBytes(1, (int) length);
  }

  public OutputStream setBinaryStream(long pos) throws SQLException {
    return null;
  }

  public void setData(byte[] data) throws SQLException {
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
    return 0;
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException {
    return 0;
  }

  public InputStream getBinaryStream() throws SQLException {
    return new ByteArrayInputStream(data);
  }

  public byte[] getBytes(long pos, int len) throws SQLException {
    // pos is 1-based and len is clamped to the end. For example, 5 bytes with pos 2 and len 5
    // returns the 4 bytes at indexes 1 to 4.
    if (pos - 1 + len > length) {
      len = (int) (length - pos + 1);
    }
    if ((pos < 1) || (len < 0)) {
      throw new SQLException("Invalid Arguments");
    }
    byte[] result = (byte[]) Array.newInstance(data.getClass().getComponentType(), len);
    System.arraycopy(data, (int) pos - 1, result, 0, len);
    return result;
  }

  public long length() throws SQLException {
    return length;
  }

  /**
   * Determines the <code>byte </code> position at which the specified <code>Blob </code> pattern begins within the <code>BLOB
   * </code> value that this <code>Blob</code> object represents. The search begins at position <code>start</code>.
   *
   * @param pattern Blob The <code>Blob</code> object designating the <code>byte</code[] for which to seach
   * @param start    long The position in the <code>BLOB</code> at which to begin searching; the first position is 1
   * @return long The position at which the <code>byte</code> pattern begins, else -1
   * @throws SQLException if there is an error accessing the <code>BLOB</code>
   */
  public long position(Blob pattern, long start) throws SQLException {
    // Reads the whole pattern blob and searches with the byte-array form.
    return this.position(pattern.getBytes(1, (int) pattern.length()), start);
  }

  /**
   * Determines the <code>byte </code> position in the <code>BLOB </code> value designated by this <code>Blob </code> object at
   * which a specified <code>byte</code[] pattern begins. The search begins at position <code>start</code>.
   *
   * @param pattern byte[] The byte array for which to seach
   * @param start   long The position in the <code>BLOB</code> at
   *                which to begin searching; the first position is 1
   * @return long The position at which the pattern appears, else
   *         -1 (no or bad data/input)
   * @throws SQLException if there is an error accessing the <code>BLOB</code>
   */
  public long position(byte[] pattern, long start) throws SQLException {
      // start is 1-based, and a start outside 0 to length returns -1.
      int int_start = (int) (start - 1);   // SQL positions start at 1.
      int j = 0;
      long i_count = 0;
      long plength = pattern.length;
      if (start < 0 || start > length) { return -1; }
      while(int_start < length) {
        // Reset j [compare index] to the beginning of the pattern
        j = 0;
        // Set i_count [match counter] to the position of int_start [before the loop]
        i_count = int_start + 1;
        // Compare from the current start without moving it, stopping at the end of the data
        int k = int_start;
        // For data "abcab" with pattern "ab" and start 2, the match at index 3 returns 4.
        while (k < length && pattern[j++] == data[k++])
          if (j == plength) { return i_count; }
        int_start++;
      }
      return -1;
  }

  public void truncate(long length) {
  }

  public void free() throws SQLException {
  }

  public InputStream getBinaryStream(long pos, long len) throws SQLException {
    throw DataTypes.unsupportedFeature("getBinaryStream(pos, length)");
  }
}
