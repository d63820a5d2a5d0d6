/*
 * Exposes driver settings as bean properties, each stored in BaseDatasource under a fixed name as
 * a string, and passes the connection class name to the superclass. Connections are obtained
 * through the superclass.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;

import java.sql.Connection;
import java.sql.SQLException;

public class JSQLDataSource extends BaseDatasource implements
		javax.sql.DataSource {

	/**
	 * Given to BaseDatasource with every constructor, so subclasses built with their own class
	 * name still use this connection class.
	 */
	static private final String connectionClassName = "com.zallevia.jsql.JSQLConnection";

	public JSQLDataSource() {
		super(JSQLDataSource.class.getName(), connectionClassName);
	}

	/**
	 * Lets a subclass register under its own class name.
	 */
	protected JSQLDataSource(String className) {
		super(className, connectionClassName);
	}

	/**
	 * Delegates to BaseDatasource; the override only declares the method here for
	 * javax.sql.DataSource.
	 */
	public Connection getConnection() throws SQLException {
		return super.getConnection();
	}

	public Connection getConnection(String user, String password)
			throws SQLException {
		return super.getConnection(user, password);
	}

	public void setDisableStatementPooling(String val) {
		super.setProperty("disableStatementPooling", val);
	}

	public String getDisableStatementPooling() {
		return super.getPropertyValue("disableStatementPooling");
	}

	public void setTrustedAuthentication(String val) {
		super.setProperty("trustedAuthentication", val);
	}

	public String getTrustedAuthentication() {
		return super.getPropertyValue("trustedAuthentication");
	}

	public void setSqlVersion(String val) {
		super.setProperty("sqlVersion", val);
	}

	public String getSqlVersion() {
		return super.getPropertyValue("sqlVersion");
	}

	public void setCodepage(String val) {
		super.setProperty("codepage", val);
	}

	public String getCodepage() {
		return super.getPropertyValue("codepage");
	}

	public void setLockTimeout(int val) {
		// The int is stored as its decimal string, which is why the getter returns a String.
		super.setProperty("lockTimeout", "" + val);
	}

	public String getLockTimeout() {
		return super.getPropertyValue("lockTimeout");
	}

	public void setAsciiStringParameters(String val) {
		super.setProperty("asciiStringParameters", val);
	}

	public String getAsciiStringParameters() {
		return super.getPropertyValue("asciiStringParameters");
	}

	public void setBooleanLiterals(String val) {
		super.setProperty("booleanLiterals", val);
	}

	public String getBooleanLiterals() {
		return super.getPropertyValue("booleanLiterals");
	}

	public void setApplicationName(String val) {
		super.setProperty("applicationName", val);
	}

	public String getApplicationName() {
		return super.getPropertyValue("applicationName");
	}

	public void setLastUpdateCount(String val) {
		super.setProperty("lastUpdateCount", val);
	}

	public String getLastUpdateCount() {
		return super.getPropertyValue("lastUpdateCount");
	}

	public void setInstanceName(String val) {
		super.setProperty("instanceName", val);
	}

	public String getInstanceName() {
		return super.getPropertyValue("instanceName");
	}

	public void setXopenStates(String val) {
		// The stored property name starts with an upper-case letter, unlike the other keys.
		super.setProperty("XopenStates", val);
	}

	public String getXopenStates() {
		return super.getPropertyValue("XopenStates");
	}

}
