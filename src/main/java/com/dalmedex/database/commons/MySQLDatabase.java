package com.dalmedex.database.commons;

import com.dalmedex.database.commons.exceptions.DatabaseException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class MySQLDatabase extends Database {

	private static Logger logger = Logger.getLogger(MySQLDatabase.class);
	
	/**
	 * One JDBC connection is shared by every database name. It is opened with the URL of the first
	 * name connected and switched per statement with a "use" query.
	 */
	private Connection connection;
	
	/**
	 * Constructor for a MySQL database.
	 * <p/>
	 * The MySQL database requires a driver class name to be defined.
	 * @param driver
	 */
	public MySQLDatabase(String driver, String host, String username, String password) {
		super(driver, DatabaseType.MYSQL, host, username, password);
	}

	@Override
	protected void closeConnectionInternal(SharedConnection connection) {
		//If only one connection left, close it
		String[] connectedDatabases = getConnectedDatabases();
		// The shared connection is closed only when the given entry is the only database still
		// connected. Otherwise it stays open for the others.
		if(connectedDatabases.length == 1 && connectedDatabases[0].equals(connection.getName())){
			connection.closeConnection();
			this.connection = null;
		}
	}

	/**
	 * Nothing is validated; ConnectionParameters take effect only through the URL suffix.
	 */
	@Override
	protected void validateConnectionParameters(String databaseName, ConnectionParameters parameters) {
	}
	
	@Override
	protected SharedConnection createSharedConnection(String databaseName, String url) {
		
		// Later names reuse the open connection. Their URL is recorded but never used to connect.
		if(connection == null){
			initConnection(databaseName, url);
		}
		
		return new SharedConnection(databaseName, url, connection);
	}

	/**
	 * Initialize the connection
	 * @param databaseName
	 * @param url
	 * @throws DatabaseException
	 */
	private void initConnection(String databaseName, String url) {
		
		try {
			getDriver().newInstance();
			
    		connection = DriverManager.getConnection(url, getUsername(), getPassword());
    		
		} catch (SQLException e) {
			throw new DatabaseException(e, this);
		} catch (InstantiationException e) {
			throw new DatabaseException(e, this);
		} catch (IllegalAccessException e) {
			throw new DatabaseException(e, this);
		}
	}

	@Override
	public String getDatabaseName() {
		return "MySQL";
	}

	@Override
	public void shutDown() {
		try{
			// The connection is closed only while some database is connected. An SQLException on
			// close is logged rather than thrown.
			if(getConnectedDatabases().length > 0){
				connection.close();
				connection = null;
			}
		}catch(SQLException e){
			logger.warn("Connection to database already closed. "+toString());
		}
	}

	/**
	 * Creates a read only statement that fetches forward and switches to the
	 * given database.
	 * <p/>
	 * @param connection
	 * @return
	 * @throws SQLException 
	 */
	@Override
	protected Statement createStatementInternal(Connection connection, String databaseName) throws SQLException{
		Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, 
				ResultSet.CONCUR_READ_ONLY);
		statement.setFetchDirection(ResultSet.FETCH_FORWARD);
		statement.setFetchSize(5000);
		// "use" changes the default database of the whole shared connection, not just this
		// statement. The last statement created therefore decides which database unqualified names
		// refer to. If the switch fails, the statement is closed before the exception is thrown.
		try{
			statement.execute("use " + databaseName);
		}catch(SQLException e){
			statement.close();
			throw e;
		}
		
		return statement;
	}

	@Override
	protected PreparedStatement createPreparedStatementInternal(Connection connection, String databaseName, String query) throws SQLException{
		PreparedStatement statement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, 
				ResultSet.CONCUR_READ_ONLY);
		statement.setFetchDirection(ResultSet.FETCH_FORWARD);
		statement.setFetchSize(5000);
		try{
			statement.execute("use " + databaseName);
		}catch(SQLException e){
			statement.close();
			throw e;
		}
		
		return statement;
	}

	@Override
	protected Collection<String> fetchTableNames(String databaseName) throws SQLException {
		Collection<String> tables = new LinkedList<String>();
		
		Statement statement = getConnection(databaseName).createStatement(this);
		try {
			ResultSet resultSet = statement.executeQuery("SHOW tables");
			
			while (resultSet.next()) {
				String tableName = resultSet.getString(1);
				tables.add(tableName);
			}
		} finally {
			returnStatement(databaseName, statement);
		}
		
		return tables;
	}

	@Override
	protected Collection<String> fetchTableColumns(String databaseName, String tableName) throws SQLException {
		Collection<String> columns = new LinkedList<String>();
		
		Statement statement = getConnection(databaseName).createStatement(this);

		try {
			// DESC returns one row per column, with the column name in column 1.
			ResultSet resultSet = statement.executeQuery("DESC "+tableName);
			
			while (resultSet.next()) {
				String column = resultSet.getString(1);
				columns.add(column);
			}
		} finally {
			returnStatement(databaseName, statement);
		}
		
		return columns;
	}
	
	@Override
	public String getUrl(String databaseName) {
		StringBuilder url = new StringBuilder();
		url.append(getDatabaseType().getProtocol());
		url.append(':');
		url.append(getHost());
		return url.toString();
	}
}
