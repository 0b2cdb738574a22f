package com.dalmedex.database.commons;

/**
 * ConnectionParameter defines how a connection to a database
 * will be created.
 * 
 * TODO Need to validate parameters against the database type.
 * 
 */
public enum ConnectionParameters {
	/**
	 * Connect to a database and do not force a creation
	 */
	DEFAULT(null, false),
	/**
	 * Connect to a database and forces a creation.
	 */
	NEW(";create=true", true);
	
	/**
	 * This value is appended right after the database name in the URL, and null adds nothing.
	 * isNewDatabase makes Derby skip its lock-file wait.
	 */
	private String subnameParameters;
	private boolean isNewDatabase;
	
	ConnectionParameters(String subnameParameters, boolean isNewDatabase) {
		this.subnameParameters = subnameParameters;
		this.isNewDatabase = isNewDatabase;
	}
	
	public String getSubnameParameters() {
		return subnameParameters;
	}
	
	public boolean isNewDatabase() {
		return isNewDatabase;
	}
}
