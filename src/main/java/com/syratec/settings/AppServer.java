package com.syratec.settings;

import com.syratec.db.DataSourceStatistics;

import java.io.IOException;
import java.util.Collection;

import javax.jms.ConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.mail.Session;
import javax.management.remote.JMXConnector;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.jboss.logging.Logger;

/**
 * Server facilities used by this code: JNDI, transactions, mail, JMS, JMX and datasource
 * deployment. The current implementation comes from AppServerUtils.getInstance().
 */
public interface AppServer {

    JMXConnector connectToJMXServer(String remoteHost) throws IOException;

    /**
     * Same as the one-argument form, with a response timeout given in seconds.
     */
    JMXConnector connectToJMXServer(String remoteHost, int responseTimeoutSecs) throws IOException;

    Object jndiLookup(String name) throws NamingException;

    TransactionManager getTransactionManager();

    UserTransaction getUserTransaction();

    Session getMailSession() throws NamingException;

    ConnectionFactory getLocalJmsConnectionFactory();

    TopicConnectionFactory getLocalJmsTopicConnectionFactory();

    /**
     * Returns remote TopicConnectionFactory.
     * @param  onlyActive If <code>true</code> only active cluster members will be included into ha-jndi list.
     */
    TopicConnectionFactory getRemoteJmsTopicConnectionFactory(boolean onlyActive);

    /**
     * @return JMS topic for the current node topics subsystem
     * @throws Exception if can't get a topic for some reason
     */
    Topic createJmsTopic(String topicName) throws Exception;

    /**
     * Gets already existing JMS topic for the current node topics subsystem
     */
    Topic getJmsTopic(String topicName) throws Exception;

    /**
     * Removes previously created JMS topic (if it does not exist, no-op is performed)
     */
    void removeJmsTopic(String topicName) throws Exception;

    /** Deploy application located in local filesystem */
    void deployApplication(String name) throws Exception;

    /** Undeploy application */
    void undeployApplication(String name) throws Exception;

    /**
     * @return list of all deployed datasources.
     */
    String showDeployedDatasources() throws Exception;

    /** Gets DS statistic for given datasource */
    DataSourceStatistics getDataSourceStatistics(String datasourceName) throws Exception;

    /** Enables statistic of given DS */
    void enableDataSourceStatistics(String name) throws Exception;

    /** Enables statistic of all instance's deployed datasources */
    void enableDataSourceStatisticsOnAllDataSources() throws Exception;

    /**
     * DataSourceInfo calls this with its own logger, and only after a JNDI lookup of the
     * datasource name fails.
     */
    void deployCustomerDatasources(Collection<DataSourceInfo> connectionsProps, Logger log) throws Exception;

    /**
     * Takes datasource names rather than DataSourceInfo objects and logs through the given logger.
     */
    void undeployDatasources(Collection<String> names, Logger log) throws Exception;
}
