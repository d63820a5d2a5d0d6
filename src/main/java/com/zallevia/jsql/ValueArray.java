package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.SQLException;

/**
 *  Base for a set of values accessed by index.
 */

abstract class ValueArray implements Serializable, Cloneable {
  /**
   * Storage that subclasses fill through setValue and read through getValue.
   */
  protected Object[] values;

  protected abstract void setValue(int index, Object value) throws SQLException;

  protected abstract Object getValue(int index) throws SQLException;

  protected Object[] getValues() {
    // Returns the array itself, so changes through it are seen here.
    return values;
  }
}
