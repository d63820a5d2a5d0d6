package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;
import java.util.Vector;

/**
 * A Struct holding the attributes of an SQLData or Struct value, for SQLData output.
 */
class JSQLStructImpl implements Struct, Serializable {
  private String typeName;
  private Object[] attributes;

  /** The attributes are the values the object writes through writeSQL. */
  JSQLStructImpl(SQLData x, Map map) throws SQLException {
    Vector v = new Vector();
    x.writeSQL(new VectorSqlOutput(v, map));
    attributes = v.toArray();
    typeName = x.getSQLTypeName();
  }

  JSQLStructImpl(Struct x, Map map) throws SQLException {
    typeName = x.getSQLTypeName();
    attributes = x.getAttributes(map);
  }

  public String getSQLTypeName() throws SQLException {
    return typeName;
  }

  public Object[] getAttributes() throws SQLException {
    return attributes;
  }

  public Object[] getAttributes(Map map) throws SQLException {
    return attributes;
  }
}
