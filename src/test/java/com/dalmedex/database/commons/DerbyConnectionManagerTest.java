/*
 * Runs the shared checks on embedded Derby and adds checks that bad input is refused, that the
 * exit monitor ends every manager, and that the branch name is kept.
 */
package com.dalmedex.database.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmedex.database.commons.exceptions.DatabaseException;

import org.junit.Test;

/**
 * The jobs on embedded Derby, with databases created under target/, and the checks that do not
 * depend on the database type.
 */
public class DerbyConnectionManagerTest extends ConnectionManagerJobs {

	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	public DerbyConnectionManagerTest() {
		// Host, user and password are empty for embedded Derby; NEW lets connect create both
		// databases.
		super(DRIVER, DatabaseType.DERBY, "", "", "", ConnectionParameters.NEW, "target/derby/sales", "target/derby/hr");
	}

	@Test
	public void refusesMissingDatabase() {
		try {
			// The one-argument connect is not given NEW, so a path not yet created must fail, and
			// the name must not be recorded.
			manager.connect("target/derby/missing");
			fail("connected a database that does not exist");
		} catch (DatabaseException expected) {
		}
		assertFalse(manager.isConnected("target/derby/missing"));
	}

	@Test
	public void refusesStatementForUnconnectedName() {
		manager.disconnect(second);
		try {
			manager.leaseStatement(second);
			fail("statement leased for a disconnected database");
		} catch (DatabaseException expected) {
		}
	}

	@Test
	public void refusesUnknownProtocolAndDriver() {
		try {
			// A protocol string with no exact match is refused with IllegalArgumentException.
			new ConnectionManager(DRIVER, "jdbc:mysql", "", "", "", new DatabaseMonitor());
			fail("protocol matched without its exact case");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A driver class that cannot be loaded fails with DatabaseException.
			new ConnectionManager("org.example.MissingDriver", DatabaseType.DERBY, "", "", "");
			fail("manager made without its driver");
		} catch (DatabaseException expected) {
		}
	}

	@Test
	public void firstMonitorShutsDownOnExit() {
		// Ends the managers from setup first, so the monitor given next is the registered one that
		// removeShutdownHook finds.
		ConnectionManager.shutDown();
		DatabaseMonitor monitor = new DatabaseMonitor();
		ConnectionManager first = new ConnectionManager(DRIVER, DatabaseType.DERBY, "", "", "", monitor);
		ConnectionManager second = new ConnectionManager(DRIVER, DatabaseType.DERBY, "", "", "", new DatabaseMonitor());
		// Removing the hook keeps it from running again at exit after the direct run below.
		assertTrue(Runtime.getRuntime().removeShutdownHook(monitor));
		// One monitor run deactivates both managers, including the one given another monitor.
		monitor.run();
		assertFalse(first.isActive());
		assertFalse(second.isActive());
	}

	@Test
	public void keepsBranchName() {
		manager.setBranchName("release");
		assertEquals("release", manager.getBranchName());
	}
}
