/*
 * Checks Connections and DataSources against the database that EapStandIn provides. Setup creates
 * two customer databases and fills provider, host, db_server, primary_db_server and data_source so
 * one named data source points at a live server and one at a dead host plus a live one. Tests
 * check that each getter draws from its own pool, that customer connections switch catalog and
 * charset, that data sources named in the table are deployed on first use, and that the driver's
 * balance strategy blacklists a dead host.
 */
package com.syratec.db;

import static org.junit.Assert.*;

import com.mysql.cj.jdbc.ha.LoadBalancedConnectionProxy;
import com.syratec.settings.AppServerUtils;
import com.syratec.settings.DataSourceInfo;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.NamingException;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.EapStandIn;

public class ConnectionsTest {

    /** A loopback port nothing listens on. */
    private static final String DEAD_HOST = "127.0.0.1:1";

    @BeforeClass
    public static void startServer() throws Exception {
        EapStandIn.start();
        try (Connection conn = Connections.getAppConnection(true); Statement st = conn.createStatement()) {
            st.execute("CREATE DATABASE IF NOT EXISTS cust_a");
            st.execute("CREATE DATABASE IF NOT EXISTS cust_b");
            // data_source is emptied first so the INSERT with fixed ids 1 and 2 cannot hit
            // duplicate keys; the other tables use REPLACE instead.
            st.execute("DELETE FROM data_source");
            st.execute("REPLACE INTO provider VALUES (1, 7)");
            st.execute("REPLACE INTO host VALUES (1, 'localhost', 1)");
            st.execute("REPLACE INTO db_server VALUES (1, 7, '127.0.0.1', 3306, NULL), (2, 7, '127.0.0.1', 1, '127.0.0.1:3306')");
            st.execute("REPLACE INTO db_server_role VALUES (1, 'Customer Master')");
            st.execute("REPLACE INTO primary_db_server VALUES (1, 1, NULL, 1), (2, 2, NULL, 1)");
            // These two names are the ones customerDataSourceDeployedOnFirstUse resolves; CustLbDS
            // is the one expected to deploy as load-balanced.
            st.execute("INSERT INTO data_source VALUES (1, 'CustADS', 'cust_a', 1), (2, 'CustLbDS', 'cust_b', 2)");
        }
    }

    /**
     * Lets lambdas and method references that throw checked exceptions be passed as each getter.
     */
    private interface Getter {
        Connection get() throws Exception;
    }

    /**
     * Reads the pool's in-use count, opens one connection and expects the count to be one higher
     * while it is held, which shows the connection came from that pool; for example 3 in use
     * before means 4 while open. Another thread using the same pool at that moment would upset the
     * count.
     */
    private static void assertFromPool(String pool, Getter getter) throws Exception {
        int before = AppServerUtils.getInstance().getDataSourceStatistics(pool).getPoolInUseCount();
        try (Connection conn = getter.get()) {
            // isValid waits up to 5 seconds for the server to answer.
            assertTrue(conn.isValid(5));
            assertEquals(pool, before + 1, AppServerUtils.getInstance().getDataSourceStatistics(pool).getPoolInUseCount());
        }
    }

    @Test
    public void eachGetterAnswersFromItsOwnPool() throws Exception {
        assertFromPool(DataSources.MAIN_DB_RW_POOL_NAME, () -> Connections.getAppConnection(true));
        assertFromPool(DataSources.MAIN_DB_RO_POOL_NAME, () -> Connections.getAppConnection(false));
        assertFromPool(DataSources.MAIN_DB_REP_POOL_NAME, Connections::getRepAppConnection);
        assertFromPool(DataSources.LOG_DB_POOL_NAME, Connections::getLogAppConnection);
        assertFromPool(DataSources.GR_DB_POOL_NAME, Connections::getGRConnection);
        assertFromPool(DataSources.SCC_DB_POOL_NAME, Connections::getSCCConnection);
        assertFromPool(DataSources.REP_SCC_DB_POOL_NAME, Connections::getRepSCCConnection);
        assertFromPool(DataSources.REPLICATION_CONTROL_DB_POOL_NAME, Connections::getReplicationControlConnection);
        assertFromPool(DataSources.DATACENTER_DB_POOL_NAME, () -> DataSources.getDataCenterDS().getConnection());
    }

    private static String charset(Connection conn) throws SQLException {
        // @@character_set_connection is the session charset MySQL applies to statements sent on
        // this connection.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT @@character_set_connection")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    public void customerConnectionOnBoundPool() throws Exception {
        // A pool name plus a database name gives a connection on that pool switched to the
        // database with the default charset; startsWith lets the server report a longer name than
        // the constant.
        try (Connection conn = Connections.getCustomerConnection(DataSources.MAIN_DB_RW_POOL_NAME, "cust_a")) {
            assertEquals("cust_a", conn.getCatalog());
            assertTrue(charset(conn).startsWith(Connections.DEFAULT_DB_CHARSET));
        }
        // With false as the third argument the test expects latin1 instead of the default charset.
        try (Connection conn = Connections.getCustomerConnection(DataSources.MAIN_DB_RW_POOL_NAME, "cust_a", false)) {
            assertEquals("latin1", charset(conn));
        }
        // A null data source name is expected to give a connection left on the security database
        // rather than switched to cust_a.
        try (Connection conn = Connections.getCustomerConnection(null, "cust_a")) {
            assertEquals("security", conn.getCatalog());
        }
        try {
            Connections.getCustomerConnection(DataSources.MAIN_DB_RW_POOL_NAME, "no_such_db");
            fail();
        } catch (SQLException e) {
            // An unknown database fails with an SQLException naming it.
            assertEquals("Cannot set database for connection: no_such_db", e.getMessage());
        }
    }

    @Test
    public void customerDataSourceDeployedOnFirstUse() throws Exception {
        // CustADS is only a row in data_source; the call is expected to deploy it as a data source
        // before handing out a connection.
        try (Connection conn = Connections.getCustomerConnection("CustADS", "cust_a")) {
            assertEquals("cust_a", conn.getCatalog());
        }
        // load-balanced: the dead host first, the live server second
        try (Connection conn = Connections.getCustomerConnection("CustLbDS", "cust_b")) {
            assertEquals("cust_b", conn.getCatalog());
        }
        // The deployment listing must show the load-balanced URL with both hosts in order and the
        // balance strategy property set to its default value.
        String deployed = AppServerUtils.getInstance().showDeployedDatasources();
        assertTrue(deployed.contains("\"connection-url\" => \"jdbc:mysql:loadbalance://127.0.0.1:1,127.0.0.1:3306/cust_b\""));
        assertTrue(deployed.contains("\"" + DataSourceInfo.LBS_STRATEGY_PROPERTY + "\" => {\"value\" => \"" + DataSourceInfo.LBS_DEFAULT_STRATEGY + "\"}"));
        try {
            Connections.getCustomerConnection("NoSuchDS", "cust_a");
            fail();
        } catch (NamingException e) {
            assertEquals("Datasource NoSuchDS not found in data_source table", e.getMessage());
        }
    }

    /**
     * Opens a driver-level load-balanced connection to the security database without any pool,
     * using the same strategy and a 60000 ms blacklist timeout so a failed host stays excluded for
     * a minute.
     */
    private static Connection loadBalanced(String hosts) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", EapStandIn.DB_USER);
        props.setProperty("password", EapStandIn.DB_PASSWORD);
        props.setProperty(DataSourceInfo.LBS_STRATEGY_PROPERTY, DataSourceInfo.LBS_DEFAULT_STRATEGY);
        props.setProperty("loadBalanceBlacklistTimeout", "60000");
        return DriverManager.getConnection("jdbc:mysql:loadbalance://" + hosts + "/security", props);
    }

    @Test
    public void balanceStrategyBlacklistsDeadHosts() throws Exception {
        // The dead host is listed first, yet the connection must open through the live server.
        try (Connection conn = loadBalanced(DEAD_HOST + ",127.0.0.1:3306")) {
            assertTrue(conn.isValid(5));
            // The JDBC connection is a dynamic proxy whose handler is the driver's load-balancing
            // proxy; the cast fails if the driver builds it another way.
            LoadBalancedConnectionProxy proxy = (LoadBalancedConnectionProxy) Proxy.getInvocationHandler(conn);
            assertTrue(proxy.getGlobalBlacklist().containsKey(DEAD_HOST));
        }
        try {
            // With both hosts dead, opening is expected to fail with the driver's "No alive hosts
            // left" message; close() runs only if it opened.
            loadBalanced(DEAD_HOST + ",127.0.0.1:2").close();
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No alive hosts left"));
        }
    }
}
