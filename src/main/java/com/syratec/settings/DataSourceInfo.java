package com.syratec.settings;

import com.syratec.db.Connections;
import com.syratec.db.connector.F9BalanceStrategy;
import com.syratec.inf.interfaces.PropUtil;
import com.syratec.util.JndiUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

/**
 * Name, JDBC URL and optional connection properties of one customer datasource, plus loaders that
 * build them from the application database.
 */
public class DataSourceInfo {

    private static final Logger LOG = Logger.getLogger(DataSourceInfo.class);

    public static final String LBS_PROPERTY_PREFIX = "vcc.ds.lbs.connProperty.";
    public static final String LBS_ENABLEJMX_PROPERTY = "vcc.ds.lbs.loadBalanceEnableJMX";
    public static final String LBS_STRATEGY_PROPERTY = "ha.loadBalanceStrategy";

    public static final String LBS_DEFAULT_STRATEGY = F9BalanceStrategy.class.getName();

    public static final boolean IS_LAZY_LOADED = PropUtil.getSystemPropertyBoolean(DataSourceInfo.class.getName()+".isLazyLoaded", true);

    public final String name;
    public final String connectionUrl;
    public final Map<String,String> connectionProperties;

    /**
     * Both static fields are read once at class load, so later system property changes are not
     * seen.
     */
    private static final Map<String, String> dsLbsConnectionProperties = getLbsConnectionProperties();
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case.
     */
    private static boolean loadBalanceEnableJMX = Boolean.getBoolean(LBS_ENABLEJMX_PROPERTY);

    /**
     * The map is stored as given; single-host datasources built below pass null.
     */
    public DataSourceInfo(String name, String connectionUrl, Map<String,String> connectionProperties) {
        this.name = name;
        this.connectionUrl = connectionUrl;
        this.connectionProperties = connectionProperties;
    }

    /**
     * Creates a map of default properties for a Load-Balanced connection
     * and sets a default strategy to use.
     * Default strategy can be overridden by passing it as a system property.
     *
     * @return A new map with the properties for the Load-Balancing connection.
     */
    private static Map<String,String> getLbsConnectionProperties() {
        String loadBalanceStrategy = null;
        final Map<String,String> properties = new HashMap<String,String>();
        Properties sysProps = System.getProperties();
        // System properties are a Hashtable; holding its lock keeps other threads from changing it
        // mid-iteration.
        synchronized (sysProps) {
            Set<Map.Entry<Object, Object>> entries = sysProps.entrySet();
            for (Map.Entry<Object,Object> entry : entries) {
                Object key = entry.getKey(), value = entry.getValue();
                // Properties can hold non-String keys or values; those entries are skipped.
                if (key instanceof String && value instanceof String) {
                    String name = (String) key;
                    if (name.startsWith(LBS_PROPERTY_PREFIX)) {
                        // Example: vcc.ds.lbs.connProperty.ha.loadBalanceStrategy=X is stored as
                        // ha.loadBalanceStrategy=X and also counts as the chosen strategy.
                        name = name.substring(LBS_PROPERTY_PREFIX.length());
                        properties.put(name, (String)value);
                        if (LBS_STRATEGY_PROPERTY.equals(name)) {
                            loadBalanceStrategy = (String) value;
                        }
                    }
                }
            }
        }
        // Only a strategy given through the prefix counts; otherwise the F9BalanceStrategy class
        // name is stored.
        if (loadBalanceStrategy == null) {
            loadBalanceStrategy = LBS_DEFAULT_STRATEGY;
            properties.put(LBS_STRATEGY_PROPERTY, loadBalanceStrategy);
        }
        return properties;
    }

    /** Gets SQL script for reading refs to customer's slave/master DSs for the given host */
    public static String getCustomerDatasourcesSQL(Collection<Long> ids, boolean selectDbName) throws NameNotFoundException {
        StringBuilder sql = new StringBuilder(800);
        // With selectDbName false a NULL column keeps five columns, so the reader appends no
        // database name.
        sql.append("SELECT DISTINCT ds.name, ").append(selectDbName ? "ds.db_name" : "NULL as db_name").append(", db.host, db.port, db.cluster_nodes ");
        sql.append("FROM host h ");
        sql.append("INNER JOIN provider p ON p.id=h.provider_fk ");
        sql.append("INNER JOIN db_server db ON db.data_center_fk=p.data_center_fk ");
        // A server matches as either primary or backup, and both rows join the primary's data
        // sources, so one name can yield a row per server.
        sql.append("INNER JOIN primary_db_server pdb ON db.id IN (pdb.db_server_fk, pdb.backup_db_server_fk) ");
        sql.append("INNER JOIN db_server_role r ON r.id=pdb.db_server_role_fk AND r.name IN ('Customer Master','Customer Slave') ");
        sql.append("INNER JOIN data_source ds ON ds.primary_db_server_fk=pdb.db_server_fk ");
        sql.append("WHERE h.name='").append(PropUtil.getThisHostName()).append('\'');
        // Null or empty ids means no id filter; e.g. ids [3, 7] append " AND ds.id IN (3,7)".
        if (ids != null && !ids.isEmpty()) {
            // add given ids to restrict the number of selected datasources
            sql.append(" AND ds.id IN (");
            boolean first = true;
            for (Long id : ids) {
                if (first) {
                    first = false;
                } else {
                    sql.append(',');
                }
                sql.append(id);
            }
            sql.append(')');
        }
        return sql.toString();
    }

    /**
     * Loads from db data_source, db_server, host and db_server_role tables DS infos,
     * to all master/slave DBs on the current data center for the current host
     * @param ids list of all DS ids to create DS info objects for. If <code>null</code> or empty,
     *            all DSs will be returned
     * @param selectDbName true to append the database name to the connection URL
     * @return collection with DS records
     */
    public static Collection<DataSourceInfo> getCustomerDatasources(Collection<Long> ids, boolean selectDbName) throws Exception {
        // Result set, statement and connection close in reverse order, even when reading a row
        // throws.
        String sql = getCustomerDatasourcesSQL(ids, selectDbName);
        Collection<DataSourceInfo> datasources = new ArrayList<DataSourceInfo>();
        try (Connection conn = Connections.getAppConnection(false);
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String name = rs.getString(1), dbName = rs.getString(2), host = rs.getString(3), port = rs.getString(4), clusterNodes = rs.getString(5);
                // Any non-empty cluster_nodes switches to the MySQL load-balancing URL.
                boolean loadBalance = (clusterNodes != null && !clusterNodes.isEmpty());
                String url;
                if (loadBalance) {
                    url = "jdbc:mysql:loadbalance://" + host + (port != null ? ":"+port : "") + ',' + clusterNodes;
                } else {
                    url = "jdbc:mysql://" + host + (port != null ? ":"+port : "");
                }
                if (dbName != null && !dbName.isEmpty()) {
                    url += '/' + dbName;
                }
                // Null for single-host URLs; load-balanced ones get a fresh copy, so the puts
                // below never touch the shared map.
                Map<String,String> connProps = null;
                if (loadBalance) {
                    connProps = new HashMap<String,String>(dsLbsConnectionProperties);
                    if (loadBalanceEnableJMX) {
                        // putIfAbsent lets values given through the prefix properties win over
                        // these JMX defaults; the connection group is named after the datasource.
                        connProps.putIfAbsent("ha.enableJMX", "true");
                        connProps.putIfAbsent("loadBalanceConnectionGroup", name);
                    }
                }
                datasources.add(new DataSourceInfo(name, url, connProps));
            }
        }
        return datasources;
    }

    /**
     * Deploys the given datasources unless the named one is already bound in JNDI
     * @throws java.lang.Exception e.g. when application server fails to deploy the datasource
     */
    private static synchronized void deployCustomerDatasourceInternal(String dsName, Collection<DataSourceInfo> dsInfos) throws Exception {
        // check whether given datasource was already deployed while waiting when turn to enter this synchronized method came
        try {
            // Success means the name is already bound. Naming errors other than
            // NameNotFoundException propagate to the caller.
            JndiUtils.lookup("java:/" + dsName);
            LOG.debug("deployCustomerDatasource("+dsName+") already deployed, return");
        } catch (NameNotFoundException nnfe) {
            // datasource was not deployed yet, going to deploy it now
            LOG.debug("deployCustomerDatasource("+dsName+") still get "+nnfe+" , going to deploy");
            // Runs under the class lock, so concurrent requests for the same name deploy it only
            // once.
            AppServerUtils.getInstance().deployCustomerDatasources(dsInfos, LOG);
        }
    }

    /**
     * Deploys new customer datasource
     * @param dsName customer datasource name to deploy
     * @throws java.lang.Exception e.g. when application server fails to deploy the datasource
     */
    public static void deployCustomerDatasource(String dsName) throws Exception {
        // The name is bound as a parameter; every row with that name adds an id.
        ArrayList<Long> ids = new ArrayList<Long>();
        String sql = "SELECT id FROM data_source WHERE name=?";
        try (Connection conn = Connections.getAppConnection(false);
                PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, dsName);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }

        // An unknown name fails here instead of silently deploying nothing.
        if (ids.isEmpty()) {
            throw new NamingException("Datasource " + dsName + " not found in data_source table");
        }

        // true appends each database name to its URL.
        Collection<DataSourceInfo> dsInfos = getCustomerDatasources(ids, true);
        // Empty when no server of this host's data center plays a customer master or slave role
        // for these ids; nothing is deployed and no error is raised.
        if (dsInfos.isEmpty()) {
            return;
        }
        deployCustomerDatasourceInternal(dsName, dsInfos);
    }

    @Override
    public String toString() {
        return name + "[url=" + connectionUrl + ", connProps=" + connectionProperties + ']';
    }

}
