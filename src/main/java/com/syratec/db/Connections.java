/*
 * Static helpers that open JDBC connections from the data sources resolved by DataSources, one per
 * database role. Most of them just call getConnection on the looked-up source. The customer
 * variant also switches the session to the default UTF-8 charset and collation and to the
 * requested catalog, closing the connection before rethrowing if either step fails.
 */
package com.syratec.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;

import javax.naming.NamingException;

public final class Connections {
	/**
	 * Default DB charset.
	 */
	public static final String DEFAULT_DB_CHARSET = "utf8";

	/**
	 * Default DB collation.
	 */
	public static final String DEFAULT_DB_COLLATION = "utf8_unicode_ci";

	/**
	 * Legacy DB charset.
	 */
	public static final String LEGACY_DB_CHARSET = "latin1";

	/**
	 * Legacy DB collation.
	 */
	public static final String LEGACY_DB_COLLATION = "latin1_swedish_ci";

	/**
	 * Passing false selects the read-only main database, true the read-write one.
	 */
	public static Connection getAppConnection(boolean readWrite) throws NamingException, SQLException {
		return DataSources.getAppDS(readWrite).getConnection();
	}

	public static Connection getRepAppConnection() throws NamingException, SQLException {
		return DataSources.getRepAppDS().getConnection();
	}

	public static Connection getLogAppConnection() throws NamingException, SQLException {
		return DataSources.getLogAppDS().getConnection();
	}

	public static Connection getCustomerConnection(String dsName, String dbName) throws NamingException, SQLException {
		return getCustomerConnection(dsName, dbName, true);
	}

	public static Connection getCustomerConnection(String dsName, String dbName, boolean switchConnectionToUtf8) throws NamingException, SQLException {
		Connection conn;
		// A null data source name falls back to a read-write main connection with no charset or
		// catalog change.
		if (dsName != null) {
			conn = DataSources.getCustomerDS(dsName).getConnection();

			try {
				Properties p = conn.getClientInfo();
				// The "ch" client-info entry marks a connection already switched to utf8, so the
				// SET statement is skipped when the marker already reads utf8.
				String currentCharset = p.getProperty("ch", "");

				if (switchConnectionToUtf8 && !currentCharset.equals(DEFAULT_DB_CHARSET)) {
					try (Statement st = conn.createStatement()) {
						st.executeUpdate(String.format("set character_set_connection='%s', collation_connection='%s'", DEFAULT_DB_CHARSET, DEFAULT_DB_COLLATION));

						Properties newClientInfo = new Properties();
						newClientInfo.setProperty("ch", DEFAULT_DB_CHARSET);
						conn.setClientInfo(newClientInfo);
					}
				}
			} catch (SQLException | RuntimeException e) {
				// Closing here keeps the connection from leaking, since the caller never receives
				// it; close errors are dropped so the original exception is the one thrown.
				try {
					conn.close();
				} catch (SQLException sqeClosingBad) {}
				throw e;
			}

			// switch to the requested database if the connection points elsewhere
			if (!Objects.equals(conn.getCatalog(), dbName)) {
				try {
					conn.setCatalog(dbName);
				} catch (SQLException sqe) {
					try {
						conn.close();
					} catch (SQLException sqeClosingBad) {}
					// Wraps the driver error with the database name while keeping it as the cause.
					SQLException sqeMoreInfo = new SQLException("Cannot set database for connection: " + dbName);
					sqeMoreInfo.initCause(sqe);
					throw sqeMoreInfo;
				}
			}
		} else {
			conn = getAppConnection(true);
		}

		return conn;
	}

	public static Connection getReplicationControlConnection() throws NamingException, SQLException {
		return DataSources.getReplicationControlDS().getConnection();
	}

	public static Connection getGRConnection() throws NamingException, SQLException {
		return DataSources.getGRDS().getConnection();
	}

	public static Connection getSCCConnection() throws NamingException, SQLException {
		return DataSources.getSCCDS().getConnection();
	}

	public static Connection getRepSCCConnection() throws NamingException, SQLException {
		return DataSources.getRepSCCDS().getConnection();
	}

	private Connections() {}
}
