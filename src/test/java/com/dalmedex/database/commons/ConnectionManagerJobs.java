/*
 * Runs the shared JUnit checks of ConnectionManager for each subclass, which passes its driver,
 * database type, credentials, connection parameters and two database names. Before every test a
 * fresh manager connects both names in one comma-separated call, and the static shutDown ends it
 * afterwards, so each test starts from two open databases. connectionOf and createItems follow the
 * order the tests check: lease a statement for a name, use it, and return it under the same name.
 * Several assertions branch on databaseType, because MySQL names share one JDBC connection while
 * each Derby database has its own.
 */
package com.dalmedex.database.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the ConnectionManager, run by a subclass for each database type against two
 * databases, both connected before each test.
 */
public abstract class ConnectionManagerJobs {

	protected final String driver;
	protected final DatabaseType databaseType;
	protected final String host;
	protected final String username;
	protected final String password;
	protected final ConnectionParameters parameters;
	/**
	 * The two names given to connect; listsTablesOfEachDatabase needs a table made in first to be
	 * absent from second, so they must name different databases.
	 */
	protected final String first;
	protected final String second;
	/**
	 * Not final because a new manager replaces it before every test.
	 */
	protected ConnectionManager manager;

	protected ConnectionManagerJobs(String driver, DatabaseType databaseType, String host, String username, String password,
			ConnectionParameters parameters, String first, String second) {
		this.driver = driver;
		this.databaseType = databaseType;
		this.host = host;
		this.username = username;
		this.password = password;
		this.parameters = parameters;
		this.first = first;
		this.second = second;
	}

	@Before
	public void connect() {
		manager = new ConnectionManager(driver, databaseType, host, username, password);
		// The space after the comma checks that names are trimmed when the list is split;
		// showsWhatIsConnected expects the bare names back.
		manager.connect(first + ", " + second, parameters);
	}

	@After
	public void shutDown() {
		// Static, so it also ends managers a test made itself, such as byProtocol; in
		// shutDownClosesAndRefusesUse it runs a second time here.
		ConnectionManager.shutDown();
	}

	/**
	 * Leases a statement only to read its JDBC connection.
	 */
	protected Connection connectionOf(String databaseName) throws SQLException {
		Statement statement = manager.leaseStatement(databaseName);
		Connection connection = statement.getConnection();
		// Returning closes the statement, as leasedStatementRunsSqlAndClosesOnReturn shows, but
		// the connection stays open and can still be compared by identity.
		manager.returnStatement(databaseName, statement);
		return connection;
	}

	private void createItems() throws SQLException {
		Statement statement = manager.leaseStatement(first);
		// Drops an ITEMS left from an earlier run, so every test starts from an empty table and
		// CREATE TABLE does not fail.
		if(manager.fetchTableNames(first).contains("ITEMS")){
			statement.executeUpdate("DROP TABLE ITEMS");
		}
		statement.executeUpdate("CREATE TABLE ITEMS (ID INT, NAME VARCHAR(40))");
		manager.returnStatement(first, statement);
	}

	@Test
	public void makesManagerByProtocol() {
		// Uses the constructor taking a protocol string and a DatabaseMonitor and connects only
		// first, to show that this path also yields a connected manager.
		ConnectionManager byProtocol = new ConnectionManager(driver, databaseType.getProtocol(), host, username, password, new DatabaseMonitor());
		byProtocol.connect(first, parameters);
		assertTrue(byProtocol.isConnected(first));
	}

	@Test
	public void connectsEveryNameWithAutoCommit() throws SQLException {
		// Connects the already connected names again, with false for autocommit; the first
		// assertion shows the new setting reaches the connection.
		manager.connect(first + "," + second, false, parameters);
		assertFalse(connectionOf(first).getAutoCommit());
		// MySQL names share one JDBC connection, Derby databases have one each.
		assertEquals(DatabaseType.MYSQL == databaseType, connectionOf(first) == connectionOf(second));
	}

	@Test
	public void showsWhatIsConnected() {
		assertEquals(new HashSet<String>(Arrays.asList(first, second)), new HashSet<String>(Arrays.asList(manager.getConnectedDatabases())));
		assertTrue(manager.isConnected(second));
		assertFalse(manager.isConnected("unknown"));
	}

	@Test
	public void leasedStatementRunsSqlAndClosesOnReturn() throws SQLException {
		createItems();
		Statement statement = manager.leaseStatement(first);
		// Leased statements, plain or prepared, are forward-only.
		assertEquals(ResultSet.TYPE_FORWARD_ONLY, statement.getResultSetType());
		assertEquals(1, statement.executeUpdate("INSERT INTO ITEMS VALUES (1, 'apple')"));
		manager.returnStatement(first, statement);
		assertTrue(statement.isClosed());
	}

	@Test
	public void leasedPreparedStatementTakesParameters() throws SQLException {
		createItems();
		PreparedStatement insert = manager.leasePreparedStatement(first, "INSERT INTO ITEMS VALUES (?, ?)");
		assertEquals(ResultSet.TYPE_FORWARD_ONLY, insert.getResultSetType());
		insert.setInt(1, 1);
		insert.setString(2, "apple");
		insert.executeUpdate();
		insert.setInt(1, 2);
		insert.setString(2, "pear");
		insert.executeUpdate();
		// One prepared statement runs twice with new parameters before it is returned, adding rows
		// 1 and 2; the select for ID 2 must then find exactly one row, pear.
		manager.returnStatement(first, insert);

		PreparedStatement select = manager.leasePreparedStatement(first, "SELECT NAME FROM ITEMS WHERE ID = ?");
		select.setInt(1, 2);
		ResultSet resultSet = select.executeQuery();
		assertTrue(resultSet.next());
		assertEquals("pear", resultSet.getString(1));
		assertFalse(resultSet.next());
		manager.returnStatement(first, select);
	}

	@Test
	public void listsTablesOfEachDatabase() throws SQLException {
		createItems();
		assertTrue(manager.fetchTableNames(first).contains("ITEMS"));
		assertFalse(manager.fetchTableNames(second).contains("ITEMS"));
	}

	@Test
	public void listsColumnsOfTable() throws SQLException {
		createItems();
		// A name longer than twenty characters comes back whole.
		Statement statement = manager.leaseStatement(first);
		statement.executeUpdate("ALTER TABLE ITEMS ADD COLUMN PURCHASE_ORDER_NUMBER INT");
		manager.returnStatement(first, statement);
		assertEquals(new HashSet<String>(Arrays.asList("ID", "NAME", "PURCHASE_ORDER_NUMBER")), new HashSet<String>(manager.fetchTableColumns(first, "ITEMS")));
	}

	@Test
	public void disconnectClosesOnlyWhatNoOtherNameUses() throws SQLException {
		Connection connection = connectionOf(first);
		manager.disconnect(first);
		// A Derby database has a connection of its own; MySQL keeps its shared one for the other name.
		assertEquals(DatabaseType.DERBY == databaseType, connection.isClosed());
		assertFalse(manager.isConnected(first));
		// The other name must still get a statement on an open connection, whether shared or its
		// own.
		assertFalse(connectionOf(second).isClosed());
	}

	@Test
	public void disconnectedDatabasesConnectAgain() throws SQLException {
		// Disconnect takes the same comma-separated form as connect and removes both names.
		manager.disconnect(first + ", " + second);
		assertEquals(0, manager.getConnectedDatabases().length);
		manager.connect(second, parameters);
		// No test creates ITEMS in second, so finding it absent shows the reconnected name can be
		// queried again.
		assertFalse(manager.fetchTableNames(second).contains("ITEMS"));
	}

	@Test
	public void closeConnectionsClosesEveryConnection() throws SQLException {
		Connection firstConnection = connectionOf(first);
		Connection secondConnection = connectionOf(second);
		// Closes the connections of every name at once, unlike disconnect, which closes only
		// unshared ones.
		manager.closeConnections();
		assertEquals(0, manager.getConnectedDatabases().length);
		assertTrue(firstConnection.isClosed());
		assertTrue(secondConnection.isClosed());
	}

	@Test
	public void shutDownClosesAndRefusesUse() throws SQLException {
		Connection connection = connectionOf(first);
		ConnectionManager.shutDown();
		// The static shutDown deactivates this instance too; after that, leasing must throw
		// IllegalStateException, and reaching fail means it did not.
		assertFalse(manager.isActive());
		assertTrue(connection.isClosed());
		try {
			manager.leaseStatement(first);
			fail("inactive manager leased a statement");
		} catch (IllegalStateException expected) {
		}
	}
}
