/*
 * Maps each database role to a pool name and a JNDI name, each read once from a system property
 * with a built-in default when the class loads. The matching DataSource is looked up by JNDI name
 * on every call. Customer data sources are named by the caller and resolved as the java:/ prefix
 * plus that name. When such a name is not bound and lazy loading is on, the source is deployed
 * first and looked up again. No lookup result is cached here.
 */
package com.syratec.db;

import com.syratec.settings.DataSourceInfo;
import com.syratec.util.JndiUtils;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

public final class DataSources {
	/**
	 * These values are fixed at class initialization, so system properties set later have no
	 * effect on them.
	 */
	public static final String MAIN_DB_RW_POOL_NAME = System.getProperty("vcc.ds.MainDB.pool-name", "Five9AppDS");
	public static final String MAIN_DB_RW_JNDI_NAME = System.getProperty("vcc.ds.MainDB.jndi-name", "java:/Five9AppDS");

	public static final String MAIN_DB_RO_POOL_NAME = System.getProperty("vcc.ds.MainDBRO.pool-name", "Five9AppDSRO");
	public static final String MAIN_DB_RO_JNDI_NAME = System.getProperty("vcc.ds.MainDBRO.jndi-name", "java:/Five9AppDSRO");

	public static final String MAIN_DB_REP_POOL_NAME = System.getProperty("vcc.ds.MainDBRep.pool-name", "Five9RepAppDS");
	public static final String MAIN_DB_REP_JNDI_NAME = System.getProperty("vcc.ds.MainDBRep.jndi-name", "java:/Five9RepAppDS");

	public static final String LOG_DB_POOL_NAME = System.getProperty("vcc.ds.LogDB.pool-name", "Five9LogAppDS");
	public static final String LOG_DB_JNDI_NAME = System.getProperty("vcc.ds.LogDB.jndi-name", "java:/Five9LogAppDS");

	public static final String DATACENTER_DB_POOL_NAME = System.getProperty("vcc.ds.DataCenterDB.pool-name", "Five9DataCenterDS");
	public static final String DATACENTER_DB_JNDI_NAME = System.getProperty("vcc.ds.DataCenterDB.jndi-name", "java:/Five9DataCenterDS");

	public static final String GR_DB_POOL_NAME = System.getProperty("vcc.ds.GRDB.pool-name", "Five9GRDS");
	public static final String GR_DB_JNDI_NAME = System.getProperty("vcc.ds.GRDB.jndi-name", "java:/Five9GRDS");

	public static final String REPLICATION_CONTROL_DB_POOL_NAME = System.getProperty("vcc.ds.ReplicationControlDB.pool-name", "Five9ReplicationControlDS");
	public static final String REPLICATION_CONTROL_DB_JNDI_NAME = System.getProperty("vcc.ds.ReplicationControlDB.jndi-name", "java:/Five9ReplicationControlDS");

	public static final String SCC_DB_POOL_NAME = System.getProperty("vcc.ds.SCCDB.pool-name", "SCCDS");
	public static final String SCC_DB_JNDI_NAME = System.getProperty("vcc.ds.SCCDB.jndi-name", "java:/SCCDS");

	public static final String REP_SCC_DB_POOL_NAME = System.getProperty("vcc.ds.RepSCCDB.pool-name", "RepSCCDS");
	public static final String REP_SCC_DB_JNDI_NAME = System.getProperty("vcc.ds.RepSCCDB.jndi-name", "java:/RepSCCDS");

	public static final String CUSTOMER_DB_USER = System.getProperty("vcc.ds.CustomerDB.username", "");
	public static final String CUSTOMER_DB_POOL_NAME = System.getProperty("vcc.ds.CustomerDB.pool-name", "CustomerDS");
	public static final String CUSTOMER_DB_JNDI_NAME = System.getProperty("vcc.ds.CustomerDB.jndi-name", "java:/CustomerDS");

	public static final String REP_CUSTOMER_DB_USER = System.getProperty("vcc.ds.RepCustomerDB.username", "");
	public static final String REP_CUSTOMER_DB_POOL_NAME = System.getProperty("vcc.ds.RepCustomerDB.pool-name", "RepCustomerDS");
	public static final String REP_CUSTOMER_DB_JNDI_NAME = System.getProperty("vcc.ds.RepCustomerDB.jndi-name", "java:/RepCustomerDS");

	public static final String JNDI_PREFIX = "java:/";

	/**
	 * Casts whatever the JNDI lookup returns to DataSource, so a name bound to another type fails
	 * with ClassCastException.
	 */
	private static DataSource get(String jndiName) throws NamingException {
		return (DataSource) JndiUtils.lookup(jndiName);
	}

	public static DataSource getAppDS(boolean readWrite) throws NamingException {
		// true picks the read-write main database, false the read-only one.
		return get(readWrite ? MAIN_DB_RW_JNDI_NAME : MAIN_DB_RO_JNDI_NAME);
	}

	public static DataSource getRepAppDS() throws NamingException {
		return get(MAIN_DB_REP_JNDI_NAME);
	}

	public static DataSource getLogAppDS() throws NamingException {
		return get(LOG_DB_JNDI_NAME);
	}

	public static DataSource getDataCenterDS() throws NamingException {
		return get(DATACENTER_DB_JNDI_NAME);
	}

	public static DataSource getCustomerDS(String dsName) throws NamingException {
		// A null name means the read-write main database, matching the null branch of
		// Connections.getCustomerConnection.
		if (dsName == null) {
			return getAppDS(true);
		}
		try {
			// For example, a dsName of "Cust1" is looked up as "java:/Cust1".
			return get(JNDI_PREFIX + dsName);
		}
		catch (NameNotFoundException nnfe) {
			// Without lazy loading the original NameNotFoundException is rethrown unchanged.
			if (DataSourceInfo.IS_LAZY_LOADED) {
				try {
					DataSourceInfo.deployCustomerDatasource(dsName);
				}
				catch (NamingException ne) {
					// Naming errors from deployment pass through as they are; any other failure is
					// wrapped in a NamingException with the original kept as root cause, so
					// callers only handle NamingException.
					throw ne;
				}
				catch (Exception e) {
					NamingException ne = new NamingException(e.getMessage());
					ne.setRootCause(e);
					throw ne;
				}
				// After deployment the name is looked up once more, and any failure here
				// propagates to the caller.
				return get(JNDI_PREFIX + dsName);
			}
			throw nnfe;
		}
	}

	public static DataSource getGRDS() throws NamingException {
		return get(GR_DB_JNDI_NAME);
	}

	public static DataSource getReplicationControlDS() throws NamingException {
		return get(REPLICATION_CONTROL_DB_JNDI_NAME);
	}

	public static DataSource getSCCDS() throws NamingException {
		return get(SCC_DB_JNDI_NAME);
	}

	public static DataSource getRepSCCDS() throws NamingException {
		return get(REP_SCC_DB_JNDI_NAME);
	}

	/**
	 * Private so the class is used only through its static members.
	 */
	private DataSources() {

	}
}
