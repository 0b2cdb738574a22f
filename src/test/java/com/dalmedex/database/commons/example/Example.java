package com.dalmedex.database.commons.example;

import com.dalmedex.database.commons.ConnectionManager;
import com.dalmedex.database.commons.ConnectionParameters;
import com.dalmedex.database.commons.DatabaseMonitor;
import com.dalmedex.database.commons.DatabaseType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Example use of the ConnectionManager. Arguments: driver class, protocol, host, username,
 * password and a comma-separated list of database names. The first database gets a table
 * ITEMS with two rows, which are read back and printed.
 */
public class Example {

	public static void main(String[] args) throws SQLException {
		ConnectionManager manager = new ConnectionManager(args[0], args[1], args[2], args[3], args[4], new DatabaseMonitor());
		// Derby creates the databases; MySQL expects them to exist.
		manager.connect(args[5], DatabaseType.DERBY.getProtocol().equals(args[1]) ? ConnectionParameters.NEW : ConnectionParameters.DEFAULT);
		String database = args[5].split(",")[0].trim();
		System.out.println("Connected: "+Arrays.toString(manager.getConnectedDatabases()));
		
		Statement statement = manager.leaseStatement(database);
		if(!manager.fetchTableNames(database).contains("ITEMS")){
			statement.executeUpdate("CREATE TABLE ITEMS (ID INT, NAME VARCHAR(40))");
		}
		statement.executeUpdate("DELETE FROM ITEMS");
		
		PreparedStatement insert = manager.leasePreparedStatement(database, "INSERT INTO ITEMS (ID, NAME) VALUES (?, ?)");
		insert.setInt(1, 1);
		insert.setString(2, "apple");
		insert.executeUpdate();
		insert.setInt(1, 2);
		insert.setString(2, "pear");
		insert.executeUpdate();
		manager.returnStatement(database, insert);
		
		ResultSet rows = statement.executeQuery("SELECT ID, NAME FROM ITEMS ORDER BY ID");
		while(rows.next()){
			System.out.println("Row: "+rows.getInt(1)+" "+rows.getString(2));
		}
		manager.returnStatement(database, statement);
		System.out.println("Tables of "+database+": "+manager.fetchTableNames(database));
		System.out.println("Columns of ITEMS: "+manager.fetchTableColumns(database, "ITEMS"));
		
		manager.disconnect(database);
		System.out.println("Connected after disconnecting "+database+": "+Arrays.toString(manager.getConnectedDatabases()));
		ConnectionManager.shutDown();
	}
}
