package com.zallevia.jsql;

/**
 * Holds a named field with its SQL Server type name, Java class name and JDBC type.
 *
 */

class FieldInfo
{
	public String name;
	public String sqlTypeName;
	public String javaClassName;
	public int jdbcType;
	public boolean valid;

	/**
	 * Constructor, initialize fields
	 * @param n		field name
	 * @param v		SQL Server type name
	 * @param d		Java class name
	 * @param l		JDBC type (java.sql.Types)
	 */
	public FieldInfo(String n, String v, String d, int l)
	{
		name = n;
		sqlTypeName = v;
		javaClassName = d;
		jdbcType = l;
		valid = true;
	}

	/**  Constructor, creates an empty field that is not valid */
	public FieldInfo()
	{
		// Uses empty strings rather than null, so the text fields can be read without null checks;
		// valid false is all that sets this apart from a real field with empty text.
		name = "";
		sqlTypeName = "";
		javaClassName = "";
		jdbcType = 0;
		valid = false;
	}
}
