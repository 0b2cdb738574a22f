package com.dalmedex.database.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/**
 * The jobs on MySQL (MariaDB), against the databases commons_sales and commons_hr. Host (such
 * as //127.0.0.1:3306), user and password come from the system properties mysql.host,
 * mysql.user and mysql.password, or else from MYSQL_HOST, MYSQL_USER and MYSQL_PASSWORD.
 */
public class MySQLConnectionManagerTest extends ConnectionManagerJobs {

	public MySQLConnectionManagerTest() {
		super("com.mysql.jdbc.Driver", DatabaseType.MYSQL, setting("mysql.host", "MYSQL_HOST"), setting("mysql.user", "MYSQL_USER"),
				setting("mysql.password", "MYSQL_PASSWORD"), ConnectionParameters.DEFAULT, "commons_sales", "commons_hr");
	}

	private static String setting(String property, String variable) {
		String value = System.getProperty(property, System.getenv(variable));
		assertNotNull("Set " + property + " or " + variable + " to run the MySQL tests", value);
		return value;
	}

	@Test
	public void closeAllConnectionsLeavesNoneOnServer() throws SQLException {
		ConnectionManager.closeAllConnections();
		ConnectionManager observer = new ConnectionManager(driver, databaseType, host, username, password);
		observer.connect(first);
		PreparedStatement count = observer.leasePreparedStatement(first,
				"SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = ? AND ID <> CONNECTION_ID()");
		count.setString(1, username);
		ResultSet resultSet = count.executeQuery();
		assertTrue(resultSet.next());
		assertEquals(0, resultSet.getInt(1));
		observer.returnStatement(first, count);
	}
}
