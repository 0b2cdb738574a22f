/*
 * Maps each supported database type to the JDBC protocol prefix that starts its connection URL,
 * and resolves a protocol string back to its type.
 */
package com.dalmedex.database.commons;

public enum DatabaseType {
	/**
	 * APACHE Derby
	 */
	DERBY("jdbc:derby"),
	/**
	 * MySQL
	 */
	MYSQL("jdbc:mySQL");
	
	private String protocol;
	
	DatabaseType(String protocol){
		this.protocol = protocol;
	}

	public String getProtocol() {
		return protocol;
	}
	
	public static DatabaseType lookupDatabaseType(String protocol) {
		for (DatabaseType databaseType : DatabaseType.values()) {
			// The match is exact and case-sensitive, so "jdbc:mysql" or null matches no type and
			// reaches the exception below.
			if(databaseType.getProtocol().equals(protocol)) {
				return databaseType;
			}
		}
		throw new IllegalArgumentException("Unsupported database protocol: "+protocol);
	}
}
