package com.dalmedex.database.commons;

import com.dalmedex.database.commons.exceptions.DatabaseException;
import com.mysql.jdbc.exceptions.MySQLSyntaxErrorException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Each manager owns one Database chosen by type. Every instance also joins a static list so that
 * shutDown and closeAllConnections can reach all of them. Once a manager is shut down, every
 * method that calls checkState throws IllegalStateException.
 */
public class ConnectionManager {
	
	/**
	 * Hold a list of all instances of the connection manager.
	 */
	private static List<ConnectionManager> managers;
	
	/**
	 * Database representation. The database representation is abstracted from
	 * the connection manager. 
	 */
	private Database database;
	
	/**
	 * Used but not required to reference a branch name.
	 */
	private String branchName;
	
	/**
	 * Active state flag. When the database is shutdown, all connection managers
	 * are notified and their active state is set to false. Using the manager 
	 * when inactive throws a state exception.
	 */
	private boolean active = true;

	/**
	 * constructor for the connection manager that accepts an address for the host.
	 * @param driver 			- the database driver class name string
	 * @param protocol 			- database driver protocol
	 * @param host		 		- the host's address
	 * @param username 			- username
	 * @param password 			- password
	 * @param dbMonitor			- database monitor used for shutting down connections.
	 */
	public ConnectionManager(String driver, String protocol, String host, String username, String password, DatabaseMonitor dbMonitor){
		// The protocol must match a DatabaseType exactly, for example "jdbc:derby". Any other
		// string throws IllegalArgumentException before a manager is registered.
		this(driver, DatabaseType.lookupDatabaseType(protocol), host, username, password, dbMonitor);
	}
	
	/**
	 * Constructor for the connection manager that does not require the user to
	 * specify the database monitor.
	 * @param driver			- the database driver class name string
	 * @param databaseType 		- database type to use
	 * @param host				- host string
	 * @param username			- username
	 * @param password			- password
	 */
	public ConnectionManager(String driver, DatabaseType databaseType, String host, String username, String password){
		// A fresh monitor is passed here. It becomes the shutdown hook only if this is the first
		// manager since start or since the last shutDown.
		this(driver, databaseType, host, username, password, new DatabaseMonitor());
	}
	
	/**
	 * Constructor for the connection manager. Initiates the database as well as prepare
	 * the the shutdown monitor.
	 * @param driver 			- the database driver class name string
	 * @param databaseType 		- database type to use
	 * @param host		 		- the host's address
	 * @param username 			- username
	 * @param password 			- password
	 * @param dbMonitor			- database monitor used for shutting down connections.
	 */
	public ConnectionManager(String driver, DatabaseType databaseType, String host, String username, String password, DatabaseMonitor dbMonitor){
		if (DatabaseType.DERBY == databaseType) {
			database =  new DerbyDatabase(driver, host, username, password);
		} else if (DatabaseType.MYSQL == databaseType) {
			database =  new MySQLDatabase(driver, host, username, password);
		}
		// Registration comes after the database is built, so a driver that fails to load leaves no
		// entry in the manager list.
		initManagers(this, dbMonitor);
	}
	
	private static void initManagers(ConnectionManager manager, DatabaseMonitor dbMonitor) {
		// Only the monitor given with the first manager is registered as a shutdown hook, and
		// monitors passed later are ignored. After shutDown clears the list, the next manager
		// registers its monitor again. Passing a monitor that is already registered makes
		// addShutdownHook throw IllegalArgumentException.
		if(managers == null){
			managers = new LinkedList<ConnectionManager>();
		    Runtime.getRuntime().addShutdownHook(dbMonitor);
		}
		managers.add(manager);
	}
	
	/**
	 * Parses out the connections. 
	 * <p/>
	 * Database names should not be null or blank spaces.
	 * @param databaseString
	 * @return
	 */
	private final List<String> parseDatabases(String databaseString){
		List<String> databases = new LinkedList<String>();
		// Commas split the names and each name is trimmed, so "sales, hr" gives ["sales", "hr"].
		// Empty pieces between commas are skipped, but a blank piece such as " " survives as an
		// empty name. A null string throws NullPointerException.
		StringTokenizer st = new StringTokenizer(databaseString, ",");
		while(st.hasMoreTokens()){
			databases.add(st.nextToken().trim());
		}
		return databases;
	}
	
	public final void connect(String databaseString) {
		connect(databaseString, true);
	}
	
	public final void connect(String databaseString, ConnectionParameters connectionParameters) {
		connect(databaseString, true, connectionParameters);
	}
	
	/**
	 * Initialize one to many connections. A connection requires a specific database in which
	 * to connect to. If the database does not exist, a DatabaseException is thrown. 
	 * @param databaseString
	 * @param autoCommit
	 * @throws DatabaseException
	 */
	public final void connect(String databaseString, boolean autoCommit){
		connect(databaseString, autoCommit, ConnectionParameters.DEFAULT);
	}
	
	/**
	 * Initialize one to many connections. A connection requires a specific database in which
	 * to connect to. If the database does not exist, a DatabaseException is thrown. 
	 * @param databaseString
	 * @param autoCommit
	 * @param connectionParameters parameters used for the connection
	 * @throws DatabaseException
	 */
	public final void connect(String databaseString, boolean autoCommit, ConnectionParameters connectionParameters){
		checkState();
		try {
			List<String> databases = parseDatabases(databaseString);
			for (String databaseName : databases) {
				
				// For MySQL every name reuses one JDBC connection, so the autoCommit set for the
				// last name applies to all of them.
				Connection conn = database.createConnection(databaseName, connectionParameters);
				conn.setAutoCommit(autoCommit);
			}
		} catch (MySQLSyntaxErrorException mse) {
			throw new DatabaseException(mse);
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}
	
	/**
	 * Determine if the given database is connected
	 * @return true if connected 
	 */
	public final boolean isConnected(String databaseName) {
		return database.isConnected(databaseName);
	}
	
	/**
	 * Disconnect the connection associated with the given database.
	 * 
	 * @param databaseString
	 */	
	public final void disconnect(String databaseString) {
		// Unlike connect, this method has no state check. A name that is not connected makes
		// Database.closeConnection throw DatabaseException.
		List<String> databases = parseDatabases(databaseString);
		for (String databaseName : databases) {
			database.closeConnection(databaseName);
		}
	}
	
	/**
	 * Close all connections associated with this connection manager.
	 */
	public final void closeConnections(){
		checkState();
		database.closeConnections();
	}
	
	/**
	 * Close all connections from all connection manager instances.
	 */
	public static final void closeAllConnections(){
		if(managers == null){
			return;
		}
		for(ConnectionManager manager : managers){
			manager.closeConnections();
		}
	}

	/**
	 * Shut down all connections from all connection manager instances. 
	 * The connection managers will be unusable after this call.
	 */
	public static final void shutDown(){
		if(managers == null){
			return;
		}
		for(ConnectionManager manager : managers){
			// Managers that are already inactive are skipped, so their database is not shut down
			// twice.
			if(!manager.isActive()){
				continue;
			}
			// Connections are closed before the database itself is shut down.
			manager.inactivate();
			manager.getDatabase().shutDown();
		}
		// Clearing the list lets later managers start a new list and register a new shutdown hook.
		managers = null;
	}

	/**
	 * Obtain a statement for the Given databaseALIAS.
	 * <p/>
	 * If a statement is created, it must be returned explicitely. 
	 * @param databaseName name/alias of the database
	 * @return
	 */
	public final Statement leaseStatement(String databaseName) throws DatabaseException {
		// The caller must hand the statement back through returnStatement with the same database
		// name, which closes it and drops the lease. An unknown name throws DatabaseException.
		checkState();
		try {
			return database.createStatement(databaseName);
		} catch (SQLException e) {
			throw new DatabaseException("Unable to create statement for database: "+databaseName, e, database);
		}
	}

	/**
	 * Obtain a prepared statement for the Given database ALIAS and
	 * the query.
	 * <p/>
	 * If a statement is created, it must be returned explicitely. 
	 * @param databaseName name/alias of the database
	 * @param query statement's query.
	 * @return
	 */
	public final PreparedStatement leasePreparedStatement(String databaseName, String query) throws DatabaseException {
		checkState();
		try {
			return database.createPreparedStatement(databaseName, query);
		} catch (SQLException e) {
			throw new DatabaseException("Unable to create prepared statement for database: "+databaseName+
					", query: "+query, e, database);
		}
	}
	
	/**
	 * Return the database representation.
	 */
	private Database getDatabase() {
		return database;
	}
	
	/**
	 * Return the leased statement.
	 * <p/>
	 * To return a statement, a valid database name/alias must be provided.
	 * @param databaseName
	 * @param statement
	 */
	public final void returnStatement(String databaseName, Statement statement) {
		checkState();
		database.returnStatement(databaseName, statement);
	}
	
	public final String[] getConnectedDatabases(){
		checkState();
		return database.getConnectedDatabases();
	}
	
	/**
	 * Use this method with extreme caution, it will deactivate the connection manager.
	 */
	private final void inactivate(){
		// Connections are closed before the flag is cleared because closeConnections itself calls
		// checkState. Clearing the flag first would make it throw.
		closeConnections();
		active = false;
	}
	
	/**
	 * Returns true if this connection manager is still active.
	 * @return
	 */
	public final boolean isActive() {
		return active;
	}

	/**
	 * Ensures that the connection manager is active.
	 * @throws IllegalStateException
	 */
	private final void checkState(){
		// isActive, isConnected, disconnect and the branch name accessors skip this check.
		if(!active){
			throw new IllegalStateException("Connection monitor inactive ("+toString()+")");
		}
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}
	
	/**
	 * Obtain all table names from the given database.
	 * @param databaseName
	 * @return
	 * @throws DatabaseException
	 */
	public Collection<String> fetchTableNames(String databaseName) throws DatabaseException {
		checkState();
		try {
			return database.fetchTableNames(databaseName);
		} catch (SQLException e) {
			throw new DatabaseException("Unable to fetch tables", e);
		}
	}
	
	/**
	 * Obtain all columns from the given database and table name.
	 * @param databaseName
	 * @param tableName
	 * @return
	 * @throws DatabaseException
	 */
	public Collection<String> fetchTableColumns(String databaseName, String tableName) throws DatabaseException {
		checkState();
		try {
			return database.fetchTableColumns(databaseName, tableName);
		} catch (SQLException e) {
			throw new DatabaseException("Unable to fetch table columns", e);
		}
	}
}
