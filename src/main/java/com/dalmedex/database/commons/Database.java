package com.dalmedex.database.commons;

import com.dalmedex.database.commons.exceptions.DatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Database class holds the database type, host and log in information and
 * manages the shared connections to the databases of that host.
 * 
 * A connection can be made to a specific database. This requires
 * the underlying database driver and log in information.
 *
 */
public abstract class Database {

	/**
	 * Driver class to use for this database.
	 */
	private Class<?> driver;
	
	/**
	 * Database type.
	 */
	private DatabaseType databaseType;
	
	/**
	 * Host name
	 */
	private String host;
	
	/**
	 * Login username
	 */
	private String username;
	
	/**
	 * Login password
	 */
	private String password;
	
	/**
	 * The last URL used to initialize a connection. 
	 */
	private String lastUsedUrl;
	
	/**
	 * List of open connections. The plural statement is used in this case to reflect the use of 
	 * connections. Also, when using MySQL, a "use something" query is sent to the server for
	 * each created statement. Multiple use queries does not create multiple connections but
	 * still allows multiple connections to a given database.
	 * <p/>
	 * 		Key - name of the database
	 * 		Value - the shared connection 
	 */
	private Map<String, SharedConnection> connections;
	
	/**
	 * Constructor. A database object can be initialized using a host,
	 * username and password (universal values) or can be initialized for 
	 * a specific host and additional parameters. 
	 * <p/>
	 * If a database name is needed, see {@link Database#initializeUrl(String, String)}.
	 * @param databaseType
	 * @param host
	 */
	public Database(String driver, DatabaseType databaseType, String host, String username, String password){
		// Fields are set before the driver is loaded. If Class.forName fails, the exception
		// receives an object that already holds type, host and credentials, and toString reports
		// the driver as "Class not Found".
		try {
			this.databaseType = databaseType;
			this.host = host;
			this.username = username;
			this.password = password;
			this.driver = Class.forName(driver);
			this.connections = new HashMap<String, SharedConnection>();
		} catch (ClassNotFoundException e) {
			throw new DatabaseException(e, this);
		}
	}
	
	/**
	 * Return the database driver class.
	 * @return
	 */
	public Class<?> getDriver(){
		return driver;
	}
	
	/**
	 * return the database type
	 * @return
	 */
	public DatabaseType getDatabaseType() {
		return databaseType;
	}
	
	/**
	 * return the host string
	 * @return
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * Return the database username
	 * @return
	 */
	public String getUsername() {
		return username;
	}
	
	/**
	 * Return the database password.
	 * @return
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Return the last used URL initialized for the database.
	 */
	public String getLastUsedUrl() {
		return lastUsedUrl;
	}
	
	/**
	 * Builds the URL needed for defining the connection
	 * string. 
	 * 
	 * @param databaseName
	 * @return
	 */
	protected String initializeUrl(String databaseName, String additionalParameters){
		StringBuilder url = new StringBuilder();
		url.append(getDatabaseType().getProtocol());
		url.append(':');
		//If there is a host, use it. When initializing a derby database,
		//no host needed.
		if(getHost() != null && !getHost().trim().isEmpty()){
			url.append(getHost());
			//For databases beyond the Derby implementation, the host name/ip is required
			//before the database name 
			//TODO For now, only MySQL fits this model but if the database type grows to support
			//more databases, this will need to be removed and be active only for the MySQL 
			//database type. 
			url.append("/");
		}
		url.append(databaseName);
		if(additionalParameters != null){
			url.append(additionalParameters);
		}
		return url.toString();
	}
	
	/**
	 * Return the url used for the given database.
	 * @param databaseName
	 * @return
	 */
	public String getUrl(String databaseName) {
		return getConnection(databaseName).getUrl();
	}
	
	@Override
	public String toString() {
		return getDatabaseName() + " - Driver: "+(getDriver() != null ? getDriver().getSimpleName() : "Class not Found")+ " Host: "+getHost();
	}

	/**
	 * Return the connected databases.
	 * @return
	 */
	public final String[] getConnectedDatabases(){
		// Only the keys are returned. Names come out in HashMap order, not in connect order.
		return connections.keySet().toArray(new String[0]);
	}
	
	/**
	 * Determine if the given database is connected
	 * @param databaseName
	 * @return
	 */
	public final boolean isConnected(String databaseName) {
		// Only map membership is checked, so a JDBC connection closed elsewhere still counts as
		// connected.
		return connections.get(databaseName) != null;
	}
	
	/**
	 * Creates a connection to the given database. This expects the database to exist.
	 * @param databaseName
	 * @return
	 * @throws DatabaseException
	 */
	public final Connection createConnection(String databaseName) {
		return createConnection(databaseName, ConnectionParameters.DEFAULT);
	}
	
	/**
	 * Creates a connection to the given database. This expects option to allow a database to be created if it does not exist..
	 * @param databaseName
	 * @param parameters declares how the connection is handled
	 * @return
	 * @throws DatabaseException
	 */
	public final Connection createConnection(String databaseName, ConnectionParameters parameters) {
		// Validation runs first. For Derby, the lock wait or a missing database therefore fails
		// before any URL is recorded or any entry is made.
		validateConnectionParameters(databaseName, parameters);
		String url = initializeUrl(databaseName, parameters.getSubnameParameters());
		lastUsedUrl = url;
		SharedConnection sharedConnection = createSharedConnection(databaseName, url);
		// A repeated name replaces the existing entry.
		connections.put(databaseName, sharedConnection);
		return sharedConnection.getConnection();
	}
	
	/**
	 * Validate the connection parameters
	 */
	protected abstract void validateConnectionParameters(String databaseName, ConnectionParameters parameters);
	
	/**
	 * Returns the connection associated with the given database.
	 * <p/>
	 * If no connection exists to the given database, or the name is incorrect, null 
	 * is return;
	 * @return
	 */
	public SharedConnection getConnection(String databaseName){
		return connections.get(databaseName);
	}
	
	/**
	 * Creates a connection to the given database. This expects the database to exist.
	 * @param name
	 * @return
	 * @throws DatabaseException
	 */
	protected abstract SharedConnection createSharedConnection(String name, String url);
	
	/**
	 * Return the name of the underlying database product.
	 * @return
	 */
	public abstract String getDatabaseName();
	
	/**
	 * Obtain a statement for the Given database ALIAS.
	 * <p/>
	 * @param databaseName name/alias of the database
	 * @return
	 */
	public final Statement createStatement(String databaseName) throws SQLException{
		SharedConnection connection = connections.get(databaseName);
		if(connection == null){
    		// A missing entry means the name was never connected or was already closed. The URL in
    		// the message is rebuilt without parameters.
    		throw new DatabaseException("No connection for the given host(username):database (" + 
    				initializeUrl(databaseName, null) +"("+
    				getUsername()+")"+":"+databaseName+")", this);
		} 
		
		try{
    		// The SharedConnection records the statement as a lease before returning it.
    		return connection.createStatement(this);
		} catch (SQLException e) {
			throw new DatabaseException("Unable to lease statement for database: "+databaseName, e, this);
		}
	}
	
	protected abstract Statement createStatementInternal(Connection connection, String databaseName) throws SQLException;

	/**
	 * Obtain a prepared statement for the Given database ALIAS and
	 * the query. 
	 * <p/>
	 * @param databaseName name/alias of the database
	 * @param query statement's query.
	 * @return
	 */
	public final PreparedStatement createPreparedStatement(String databaseName, String query) throws SQLException{
		SharedConnection connection = connections.get(databaseName);
		if(connection == null){
    		throw new DatabaseException("No connection for the given host(username):database (" + 
    				initializeUrl(databaseName, null) +"("+
    				getUsername()+")"+":"+databaseName+")", this);
		} 
		
		try{
    		return connection.createPreparedStatement(this, query);
		} catch (SQLException e) {
			throw new DatabaseException("Unable to lease prepared statement for database: "+databaseName, e, this);
		}
	}
	
	protected abstract PreparedStatement createPreparedStatementInternal(Connection connection, String databaseName, String query) throws SQLException;
	
	/**
	 * Obtain all table names from the given database.
	 * @param databaseName
	 * @return
	 * @throws SQLException
	 */
	protected abstract Collection<String> fetchTableNames(String databaseName) throws SQLException;
	
	/**
	 * Return the all columns from the given table.
	 * @param databaseName
	 * @param tableName
	 * @return
	 * @throws SQLException
	 */
	protected abstract Collection<String> fetchTableColumns(String databaseName, String tableName) throws SQLException;

	/**
	 * Shutdown the database.
	 */
	public abstract void shutDown();
	
	/**
	 * Return the leased statement.
	 * <p/>
	 * To return a statement, a valid database name/alias must be provided.
	 * @param databaseName
	 * @param statement
	 */
	public final void returnStatement(String databaseName, Statement statement) {
		// A null statement is ignored, so a finally block may return a statement that was never
		// created.
		if(statement == null){
			return;
		}
		SharedConnection connection = connections.get(databaseName);
		if(connection == null){
    		throw new DatabaseException("No connection for the given host(username):database (" + 
    				initializeUrl(databaseName, null) +"("+
    				getUsername()+")"+":"+databaseName+")", this);
		} 
		
		connection.returnStatement(statement);
	}

	/**
	 * Close the connection associated with the given database.
	 * 
	 * @param databaseName
	 */	
	public final void closeConnection(String databaseName) {
		SharedConnection connection = connections.get(databaseName);
		if(connection == null){
    		throw new DatabaseException("No connection for the given host(username):database (" + 
    				initializeUrl(databaseName, null) +"("+
    				getUsername()+")"+":"+databaseName+")", this);
		} 
		
		// The subclass decides whether the JDBC connection really closes while the name is still
		// in the map, which keeps a shared MySQL connection open for the other names. The entry is
		// removed after it.
		closeConnectionInternal(connection);
		connections.remove(databaseName);
	}

	/**
	 * Close all connections.
	 */
	public final void closeConnections(){
		// Each name is closed in turn through closeConnection. getConnectedDatabases returns a
		// copy of the names, so removing entries in the loop is safe.
		for (String databaseName : getConnectedDatabases()) {
			closeConnection(databaseName);
		}
	}
	
	/**
	 * Internal procedure to close the connection. A leased statement will be warned but the connection
	 * is closed regardless.
	 * @param connection
	 */
	protected abstract void closeConnectionInternal(SharedConnection connection);
}
