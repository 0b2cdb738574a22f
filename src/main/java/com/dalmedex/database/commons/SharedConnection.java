package com.dalmedex.database.commons;

import com.dalmedex.database.commons.exceptions.DatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SharedConnection is an wrapper class for sharing JDBC connections.
 * 
 */
public class SharedConnection {
	
	/**
	 * Class logger. 
	 */
	private static Logger logger = Logger.getLogger(SharedConnection.class);
	
	/**
	 * The name of the database associated with this connection. MySQL
	 * connections require a "use" query to be submitted to the server.
	 */
	private String name;
	
	/**
	 * initialized URL in which to use when obtaining a database connection
	 */
	private String url;
	
	/**
	 * JDBC Connection associated with this shared connection.
	 */
	private Connection connection;
	
	/**
	 * List of statement leases associated with this connection.
	 */
	private List<Statement> statements;

	/**
	 * Constructor for the shareable connection
	 * @param connection
	 */
	public SharedConnection(String name, String url, Connection connection) {
		// For MySQL, several instances wrap the same JDBC Connection, one per database name. The
		// statement list is kept per instance.
		this.name = name;
		this.url = url;
		this.connection = connection;
		statements = new LinkedList<Statement>();
	}
	
	/**
	 * return the name associated with the connection
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Return the used URL
	 * @return
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Return the underlying JDBC Connection.
	 * @return
	 */
	public Connection getConnection(){
		return connection;
	}

	/**
	 * Creates a statement that other classes can use
	 * @return
	 * @throws SQLException 
	 */
	public Statement createStatement(Database database) throws SQLException{
		Statement statement = database.createStatementInternal(connection, name);
		// The statement is tracked as a lease only after the subclass has built it, so a failing
		// "use" leaves nothing recorded.
		statements.add(statement);
		return statement;
	}

	/**
	 * Create a prepared statement for the given query.
	 * @return
	 * @throws SQLException 
	 */
	public PreparedStatement createPreparedStatement(Database database, String query) throws SQLException{
		PreparedStatement statement = database.createPreparedStatementInternal(connection, name, query);
		statements.add(statement);
		return statement;
	}

	/**
	 * Return the statement and close it.
	 * @param statement
	 */
	public void returnStatement(Statement statement) {
		// Removing an untracked statement is harmless. The statement is closed either way, and
		// close failures are only logged.
		statements.remove(statement);
		try {
			statement.close();
		} catch (SQLException e) {
			logger.warn(e.getMessage(),e);
		}
	}

	/**
	 * Closes the connection, warning about statements that were not returned.
	 */
	public void closeConnection() {
		if(statements.size() > 0){
			logger.warn("Connection being closed with leases ("+name+")");
		}
		// Outstanding leases are only logged and forgotten; they are not closed individually.
		statements.clear();
		
		//Close connection
		try {
			// A failed close is thrown as DatabaseException, unlike returnStatement, which only
			// logs.
			getConnection().close();
		} catch (SQLException e) {
			throw new DatabaseException("Connection to database already closed. "+toString(), e);
		}
	}
	
	@Override
	public String toString() {
		return "Database: "+getName()+" ("+getUrl()+")";
	}
}
