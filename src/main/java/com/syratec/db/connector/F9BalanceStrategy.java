/*
 * Picks the connection for the MySQL Connector/J load-balanced proxy as an ordered failover. Hosts
 * are tried in their configured order, and the first host that is not on the proxy's global
 * blacklist wins. An existing live connection to that host is reused before a new one is opened. A
 * host whose connection attempt fails with a failover-type error is blacklisted on the proxy and
 * skipped, while any other error ends the search.
 */
package com.syratec.db.connector;

import com.mysql.cj.jdbc.ConnectionImpl;
import com.mysql.cj.jdbc.JdbcConnection;
import com.mysql.cj.jdbc.exceptions.SQLError;
import com.mysql.cj.jdbc.ha.BalanceStrategy;
import com.mysql.cj.jdbc.ha.LoadBalancedConnectionProxy;

import java.lang.reflect.InvocationHandler;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

public class F9BalanceStrategy implements BalanceStrategy {
    private static final Logger LOG = Logger.getLogger(F9BalanceStrategy.class);

    /**
     * Renders the exception and its whole cause chain on one line, so an exception wrapping one
     * cause gives "[outer] CAUSED BY [inner]". The warning log then shows the root error without a
     * stack trace.
     */
    private static String getExceptionInfo(Throwable e) {
        StringBuilder out = new StringBuilder(256);
        out.append('[').append(e).append(']');

        for(e = e.getCause(); e != null; e = e.getCause()) {
            out.append(" CAUSED BY [").append(e).append(']');
        }

        return out.toString();
    }

    /**
     * Earlier hosts always win, so all traffic goes to the first usable host and later hosts serve
     * only as fallbacks. liveConnections is looked up with the same host strings that
     * configuredHosts holds.
     */
    public JdbcConnection pickConnection(InvocationHandler proxy, List<String> configuredHosts, Map<String, JdbcConnection> liveConnections, long[] responseTimes, int numRetries) throws SQLException {
        // The blacklist and connection-creation calls below exist only on
        // LoadBalancedConnectionProxy, so any other handler is rejected.
        if (!(proxy instanceof LoadBalancedConnectionProxy)) {
            throw SQLError.createSQLException(proxy + " is not instanceof LoadBalancedConnectionProxy", null);
        } else {
            LoadBalancedConnectionProxy loadBalancedConnectionProxy = (LoadBalancedConnectionProxy)proxy;
            int numHosts = configuredHosts.size();
            // An empty host list gets its own error instead of reaching the "No alive hosts left"
            // failure below.
            if (numHosts == 0) {
                throw SQLError.createSQLException("No hosts configured", null);
            } else {
                for(int i = 0; i < numHosts; ++i) {
                    String host = configuredHosts.get(i);
                    // Blacklisted hosts are skipped without a connection attempt: with hosts [a,
                    // b, c] and a blacklisted, b is tried first.
                    if (!loadBalancedConnectionProxy.getGlobalBlacklist().containsKey(host)) {
                        JdbcConnection conn = liveConnections.get(host);
                        if (conn != null) {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("return liveConnections.get(" + host + "): " + conn);
                            }
                            return conn;
                        }

                        try {
                            // Reached only when the proxy holds no live connection for this host.
                            ConnectionImpl impl = loadBalancedConnectionProxy.createConnectionForHost(host);
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("return new created conn for Host[" + host + "]: " + impl);
                            }
                            return impl;
                        } catch (SQLException e) {
                            // Only errors the proxy classes as failover errors let the loop go on
                            // to the next host. The host is blacklisted first so that later picks
                            // skip it too.
                            if (loadBalancedConnectionProxy.shouldExceptionTriggerFailover(e)) {
                                LOG.warn("Adding Host[" + host + "] to GLOBAL BLACK LIST due to exception :" + getExceptionInfo(e));
                                loadBalancedConnectionProxy.addToGlobalBlacklist(host);
                            } else {
                                LOG.error("Not triggered exception when creating conn with Host[" + host + "]: " + e, e);
                                // Any other error is rethrown at once, so the remaining hosts are
                                // not tried.
                                throw e;
                            }
                        }
                    }
                }

                // Reached when every configured host was either already blacklisted or failed over
                // during this call.
                LOG.error("No more alive hosts left to get connection");
                throw SQLError.createSQLException("No alive hosts left", null);
            }
        }
    }
}
