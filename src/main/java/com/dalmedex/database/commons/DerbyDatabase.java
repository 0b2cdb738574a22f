package com.dalmedex.database.commons;

import com.dalmedex.database.commons.exceptions.DatabaseException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * DerbyDatabase{@link DerbyDatabase} is the driver for Apache Derby. 
 *
 */
public class DerbyDatabase extends Database {
	/**
	 * Class logger. 
	 */
	private static Logger logger = Logger.getLogger(DerbyDatabase.class);

	/**
	 * Constructor for a derby database.
	 * <p/>
	 * The Derby database requires a driver class name to be defined.
	 * @param driver
	 */
	public DerbyDatabase(String driver, String host, String username, String password) {
		super(driver, DatabaseType.DERBY, host, username, password);
	}

	/**
	 * Close connection internal procedure. A warning will appear if statements have been leases
	 * but have not been returned. 
	 */
	@Override
	protected void closeConnectionInternal(SharedConnection connection) {
		connection.closeConnection();
	}
	
	/**
	 * Tries to remove the lock file of the database and determines whether the
	 * database is still locked.
	 * @param databaseName
	 * @return true if the lock file still exists
	 * @throws DatabaseException if the database does not exist
	 */
    private final boolean isLocked(String databaseName)
    {
		// The database name is used as a file path, relative to the working directory unless
		// absolute. A missing folder throws DatabaseException, so DEFAULT can only open existing
		// databases.
		File databaseFolder = new File(databaseName);
		
		if(!databaseFolder.exists()){
			throw new DatabaseException("Could not connect to the database, Database "+databaseName+" does not exist.", this);
		}
		
		File lockFile = new File(databaseFolder, "db.lck");
		try{
			// File.delete reports failure by returning false rather than throwing, so the lock
			// state is read from exists() afterwards.
			lockFile.delete();
		}catch(SecurityException e){
			logger.warn("Insufficient permissions to delete file ("+lockFile+")");
		}
		
		return lockFile.exists();
    }

    /**
     * Waits for a locked existing database to become available. New databases
     * are not checked.
     */
	@Override
	protected void validateConnectionParameters(String databaseName, ConnectionParameters parameters) {
        // New databases are not checked, since their folder may not exist yet.
        if(!parameters.isNewDatabase()){
            int tries = 0;
            
            while(isLocked(databaseName) )
            {
                // There are up to four checks with three 3-second waits between them, about 9
                // seconds in all, before giving up.
                if(tries >= 3){
                    throw new DatabaseException("Could not connect to the database, Database busy.", this);
                }
                tries++;
                
                logger.warn("Database "+databaseName+" locked, trying to reconnect in 3 seconds...");
                
                try
                {
                    // An interrupt only ends the current wait early. The loop continues and the
                    // interrupt status is left cleared.
                    Thread.sleep(3000);
                }
                catch (InterruptedException e) {}
            }
        }
	}

	/**
	 * Initializes the SharedConnection (wrapper) and the underlying JDBC Connection.
	 * @param databaseName
	 * @param url
	 * @return shared connection
	 * @throws DatabaseException
	 */
	@Override
	protected SharedConnection createSharedConnection(String databaseName, String url) {
		SharedConnection sharedConnection = null;
		try {
			getDriver().newInstance();
			
			// Each Derby database gets its own JDBC connection, unlike MySQLDatabase.
    		Connection connection = DriverManager.getConnection(url, getUsername(), getPassword());
    		sharedConnection = new SharedConnection(databaseName, url, connection);
    		
		} catch (SQLException e) {
			throw new DatabaseException(e, this);
		} catch (InstantiationException e) {
			throw new DatabaseException(e, this);
		} catch (IllegalAccessException e) {
			throw new DatabaseException(e, this);
		}
		
		return sharedConnection;
	}
	
	/**
	 * Creates the derby statement for the given connection
	 * @param connection
	 * @param databaseName (not used in the derby implementation)
	 * @return
	 * @throws SQLException 
	 */
	@Override
	protected Statement createStatementInternal(Connection connection, String databaseName) throws SQLException{
		Statement statement = connection.createStatement();
		statement.setFetchDirection(ResultSet.FETCH_FORWARD);
		statement.setFetchSize(5000);
		
		return statement;
	}

	/**
	 * Returns the database name.
	 * @return
	 */
	@Override
	public String getDatabaseName() {
		return "Derby";
	}

	@Override
	public void shutDown() {
        try
        {
        	// Without a database name, this URL shuts down the whole embedded Derby engine. Derby
        	// signals success by throwing, with XJ015 for the engine and 08006 for a single
        	// database, so only other states are logged.
        	DriverManager.getConnection("jdbc:derby:;shutdown=true");
        }
        catch( SQLException e)
        {
            if (    !"08006".equals( e.getSQLState() ) && !"XJ015".equals( e.getSQLState() ) )
            {
            	logger.error("Cannot shut down Derby database", e);
            }
        }
	}

	@Override
	protected PreparedStatement createPreparedStatementInternal(Connection connection, String databaseName, String query) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(query);
		statement.setFetchDirection(ResultSet.FETCH_FORWARD);
		statement.setFetchSize(5000);
		
		return statement;
	}

	@Override
	protected Collection<String> fetchTableNames(String databaseName) throws SQLException {
		Collection<String> tables = new LinkedList<String>();
		
		Statement statement = getConnection(databaseName).createStatement(this);
		try {
			// tabletype 'T' limits the results to user tables, leaving out system tables and
			// views.
			ResultSet resultSet = statement.executeQuery("SELECT t.tablename FROM sys.systables t, sys.sysschemas s "
					+ "WHERE t.schemaid = s.schemaid AND t.tabletype = 'T'"
					+ " ORDER BY s.schemaname, t.tablename");
			
			while (resultSet.next()) {
				String tableName = resultSet.getString(1);
				tables.add(tableName);
			}
		} finally {
			// Returning the statement in finally closes it, and its result set with it, even if
			// the query fails.
			returnStatement(databaseName, statement);
		}
		
		return tables;
	}

	@Override
	protected Collection<String> fetchTableColumns(String databaseName, String tableName) throws SQLException {
		Collection<String> columns = new LinkedList<String>();
		
		// Only tables in the APP schema are searched, and tablename must match the name as stored;
		// Derby stores unquoted names in upper case. There is no ORDER BY, so column order is not
		// fixed.
		String query = "SELECT CAST(c.columnname as varchar(128)) columnname, c.columnnumber, c.columndatatype" + 
		" FROM sys.syscolumns c" + 
		" WHERE referenceid IN ( SELECT tableid" + 
		"  FROM sys.systables t,sys.sysschemas s" + 
		"  WHERE tablename = ?" + 
		"  AND s.schemaid = t.schemaid" + 
		"  AND schemaname = 'APP' )";
				
		
		PreparedStatement statement = getConnection(databaseName).createPreparedStatement(this, query);
		statement.setString(1, tableName);
		
		try {
			ResultSet resultSet = statement.executeQuery();
			
			while (resultSet.next()) {
				String column = resultSet.getString("columnname");
				columns.add(column);
			}
		} finally {
			returnStatement(databaseName, statement);
		}
		
		return columns;
	}
}
