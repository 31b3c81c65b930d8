/*
 * Adapts a JBoss EAP server to the AppServer interface. Most operations build DMR ModelNode
 * requests and send them through a ModelControllerClient on the native management port. Other work
 * uses JNDI lookups, a JMX client, or the HornetQ server control MBean. JMS topic creation and
 * removal keep HornetQ security settings in step with the topics. The datasource methods read
 * existing pools, copy their attributes into new customer datasources, and deploy or remove them.
 * Each management call opens a new client and closes it when the call ends.
 */
package com.syratec.settings.impl;

import com.syratec.db.DataSourceStatistics;
import com.syratec.db.DataSources;
import com.syratec.inf.interfaces.PropUtil;
import com.syratec.jmx.MBeanUtils;
import com.syratec.jmx.dynamic.DynamicMBeanAPI;
import com.syratec.jmx.remoting.http.client.JmxClientAPI;
import com.syratec.settings.AppServer;
import com.syratec.settings.DataSourceInfo;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.ConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.mail.Session;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import lombok.extern.jbosslog.JBossLog;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.core.management.HornetQServerControl;
import org.hornetq.jms.client.HornetQConnectionFactory;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;
import org.jboss.dmr.Property;
import org.jboss.remotingjmx.RemotingConnectorProvider;

/**
 * The configuration fields are instance finals read from system properties. They are evaluated
 * when each instance is built, under either constructor, so property changes made later are not
 * seen.
 */
@JBossLog
public class JBossEAPServer implements AppServer {
    /**
     * Used for the native management client and for the old remoting-jmx URL, so both channels
     * share one port setting.
     */
    final int MANAGEMENT_NATIVE_PORT = Integer.getInteger("jboss.management.native.port", 9999);
    final boolean JMX_USE_OLD_TRANSPORT = Boolean.getBoolean("vcc.jmx.client.useOldTransport");
    final boolean JMX_USE_INSECURE_TRANSPORT = Boolean.getBoolean("vcc.jmx.client.useInsecureTransport");
    /**
     * Defaults to true when the property is unset. That differs from the Boolean.getBoolean flags
     * around it, which default to false.
     */
    final boolean JMX_CHECK_SERVER_CERTS = Boolean.parseBoolean(System.getProperty("vcc.jmx.client.checkServerCertificate", "true"));
    final boolean JMX_DISABLE_FALLBACK = Boolean.getBoolean("vcc.jmx.client.disableFallbackToOldTransport");
    /**
     * A negative value is clamped to 0 when the JMX environment is built in connectToJMXServer.
     */
    final long JMX_DEFAULT_CONNECT_TIMEOUT = Long.getLong("vcc.jmx.client.defaultConnectTimeoutMs", 60000L);
    final long JMX_DEFAULT_TIMEOUT =  Long.getLong("vcc.jmx.client.defaultTimeoutMs", 3600000L);
    /**
     * When true, the constructor installs one wildcard security setting for all topics, and the
     * per-topic create and remove steps return without doing anything.
     */
    final boolean JMS_TOPIC_IGNORE_SECURITY_SETTINGS = Boolean.getBoolean("vcc.jms.topic.ignoreSecuritySettings");
    /**
     * Captures an optional minus sign and the digits before the first underscore. For example,
     * "42_alerts" gives 42 and "-7_x" gives -7, while "alerts" does not match. A digit run too
     * long for a long makes Long.parseLong throw NumberFormatException.
     */
    private static final Pattern DOMAIN_TOPIC_PATTERN = Pattern.compile("^(-?\\d+)_");
    private final JMXConnectionFactory jmxConnectionFactory;
    private final ModelControllerClientFactory modelControllerClientFactory;

    /**
     * Registers both factories as dynamic MBeans and, if the ignore flag is set, adds the wildcard
     * topic security setting. Any failure is wrapped in a RuntimeException, so construction fails
     * rather than leaving a half-configured server.
     */
    public JBossEAPServer() {
        jmxConnectionFactory = new JMXConnectionFactory(new RemotingConnectorProvider());
        modelControllerClientFactory = new ModelControllerClientFactory(MANAGEMENT_NATIVE_PORT);
        try {
            DynamicMBeanAPI.get().registerMBean(jmxConnectionFactory, null);
            DynamicMBeanAPI.get().registerMBean(modelControllerClientFactory, null);

            // The address match "jms.topic.#" covers every topic. The four roles get each
            // permission except manage, which gets an empty role list.
            if(JMS_TOPIC_IGNORE_SECURITY_SETTINGS) {
                HornetQServerControl hornetQServerControl = MBeanUtils.getInterface(
                                MBeanUtils.get().getMBeanServerThis(),
                                "org.hornetq:module=Core,type=Server",
                                HornetQServerControl.class);

                // Allows any user to perform any operation. Does any check by current user's domains in the application layer
                String roles = "System,Agent,DomainAdmin,DomainSupervisor";
                //         Address Match  Send  Consume  CreateDurableQueue           DeleteDurableQueue        CreateNonDurableQueue      DeleteNonDurableQueue     manage
                hornetQServerControl.addSecuritySettings("jms.topic.#", roles, roles,   roles,   roles,          roles,                   roles,                  "");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts injected factories and skips MBean registration and the HornetQ security setup. The
     * system-property fields are still initialized.
     */
    JBossEAPServer(JMXConnectionFactory jmxConnectionFactory,
                   ModelControllerClientFactory modelClientFactory) {
        this.jmxConnectionFactory = jmxConnectionFactory;
        this.modelControllerClientFactory = modelClientFactory;
    }

    /**
     * A timeout of -1 makes the two-argument overload fall back to JMX_DEFAULT_TIMEOUT.
     */
    public JMXConnector connectToJMXServer(String remoteHost) throws IOException {
        return connectToJMXServer(remoteHost, -1);
    }

    /**
     * Builds a remoting-jmx URL for host:port on the native management port and lets the
     * connection factory apply the response timeout.
     */
    private JMXConnector connectToJMXWithOldTransport(String remoteHost, int responseTimeoutSecs) throws IOException {
        JMXServiceURL url = new JMXServiceURL("service:jmx:remoting-jmx://" + remoteHost + ":" + MANAGEMENT_NATIVE_PORT);
        return jmxConnectionFactory.createConnection(url, responseTimeoutSecs);
    }

    /**
     * Kept as a separate package-visible method so the JmxClientAPI connect call sits at a single
     * point of use.
     */
    JMXConnector connectToJMX(String remoteHost, boolean secure, Map<String, Object> env) throws IOException {
        return JmxClientAPI.instance().connect(remoteHost, secure, env);
    }

    /**
     * Chooses the transport and builds the client environment. Unless fallback is disabled, it
     * probes the new connection and may reopen the connection over the old transport.
     */
    public JMXConnector connectToJMXServer(String remoteHost, int respTimeoutSecs) throws IOException {
        if(JMX_USE_OLD_TRANSPORT) return connectToJMXWithOldTransport(remoteHost, respTimeoutSecs);

        // A positive timeout is converted to milliseconds; for example, 30 seconds becomes 30000
        // ms. Zero or a negative value uses JMX_DEFAULT_TIMEOUT, which is 3600000 ms unless the
        // property overrides it.
        final long timeoutMs = (respTimeoutSecs > 0) ? respTimeoutSecs * 1000L : JMX_DEFAULT_TIMEOUT;
        Map<String, Object> env = new HashMap<String, Object>();
        env.put("connectTimeout", (JMX_DEFAULT_CONNECT_TIMEOUT < 0) ? 0L : JMX_DEFAULT_CONNECT_TIMEOUT);
        env.put("timeout", timeoutMs);
        // The read timeout is twice the request timeout. With 30 s requested it is 60000 ms, and
        // with the default it is 7200000 ms.
        env.put("readTimeout", timeoutMs * 2);

        // Certificate and hostname trust are relaxed only when
        // vcc.jmx.client.checkServerCertificate is explicitly set to false.
        if(!JMX_CHECK_SERVER_CERTS) {
            env.put("trustAllCertificates", Boolean.TRUE);
            env.put("trustAllHostnames", Boolean.TRUE);
        }
        // The secure flag is the inverse of the insecure-transport property, so a secure
        // connection is used by default.
        JMXConnector jmxConn = connectToJMX(remoteHost, !JMX_USE_INSECURE_TRANSPORT, env);
        if(!JMX_DISABLE_FALLBACK) {
            // check whether we need fallback to the old jmx transport
            try {
                // A cheap remote call that forces real traffic, so a refused connection shows up
                // here rather than in later caller code.
                jmxConn.getMBeanServerConnection().getMBeanCount();
            } catch (ConnectException e) {
                // Only a ConnectException whose cause is another ConnectException with a message
                // starting "Connection refused" triggers the fallback. Any other ConnectException
                // is caught here and the new-transport connector is still returned.
                if (e.getCause() instanceof ConnectException && e.getCause().getMessage() != null
                        && e.getCause().getMessage().startsWith("Connection refused")) {
                    jmxConn.close();
                    log.tracef("[%s, %s]: got 'connection refused' on the new JMX, fallback to the old transport", remoteHost, respTimeoutSecs);
                    return connectToJMXWithOldTransport(remoteHost, respTimeoutSecs);
                }
            }
        }
        return jmxConn;
    }

    /**
     * Creates a fresh InitialContext for each lookup and closes it in finally, even when the
     * lookup throws. NameNotFoundException reaches callers unchanged, and the topic methods rely
     * on that to test whether a topic exists.
     */
    public Object jndiLookup(String  jndiName) throws NamingException {
        InitialContext ctx = new InitialContext();
        try {
            return ctx.lookup(jndiName);
        } finally {
            ctx.close();
        }
    }

    /**
     * NamingException is turned into an unchecked exception, so callers get a RuntimeException
     * rather than a checked failure.
     */
    public TransactionManager getTransactionManager(){
        try {
            return (TransactionManager)this.jndiLookup("java:/TransactionManager");
        } catch(NamingException e){
            throw new RuntimeException(
                    "Unable to find Transaction Manager by JNDI name java:jboss/TransactionManager", e);
        }
    }

    public UserTransaction getUserTransaction(){
        try {
            return (UserTransaction)this.jndiLookup("java:jboss/UserTransaction");
        } catch(NamingException e){
            throw new RuntimeException(
                    "Unable to find User Transaction by JNDI name java:jboss/UserTransaction", e);
        }
    }

    public Session getMailSession() throws NamingException{
        return (Session) this.jndiLookup("java:jboss/mail/Default");
    }

    /**
     * Performs the same lookup and wrapping as getLocalJmsTopicConnectionFactory. A bound object
     * that is not a TopicConnectionFactory causes a ClassCastException here.
     */
    public ConnectionFactory getLocalJmsConnectionFactory() {
          try {
                return new TopicConnectionFactoryWrapper((TopicConnectionFactory)jndiLookup("java:/ConnectionFactory"));
            } catch (NamingException e) {
              throw new RuntimeException(e);
            }
    }

    public TopicConnectionFactory getLocalJmsTopicConnectionFactory() {
          try {
                return new TopicConnectionFactoryWrapper((TopicConnectionFactory)jndiLookup("java:/ConnectionFactory"));
            } catch (NamingException e) {
              throw new RuntimeException(e);
            }
    }

    /**
     * Picks the JNDI name from the secure flag. For HornetQ factories, it writes this host's name
     * into the "host" parameter of every static connector before returning the factory.
     */
    public TopicConnectionFactory getRemoteJmsTopicConnectionFactory(boolean secure) {
        try {
            TopicConnectionFactory factory = (TopicConnectionFactory) jndiLookup(secure ? "java:jboss/exported/jms/RemoteConnectionFactory" : "java:/InternalRemoteConnectionFactory");
            // Other factory types are returned exactly as they were looked up. Null connector
            // arrays, connectors and parameter maps are all skipped.
            if (factory instanceof HornetQConnectionFactory) {
                HornetQConnectionFactory hornetqFactory = (HornetQConnectionFactory) factory;
                TransportConfiguration[] confs = hornetqFactory.getStaticConnectors();
                if(confs != null) {
                    for(TransportConfiguration conf : confs) {
                        if(conf != null) {
                            Map<String, Object> params = conf.getParams();
                            if(params != null) {
                                // Writes into the map returned by getParams on the looked-up
                                // factory's own connector configurations.
                                params.put("host", PropUtil.getThisHostNameEx());
                            }
                        }
                    }
                }
            }
            return factory;
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    public ModelControllerClient connectToManagementInterface() throws IOException {
        return modelControllerClientFactory.createClient();
    }

    /**
     * Idempotent. An existing JNDI binding is returned at once. Otherwise security settings are
     * added first, then the topic, and the topic is finally looked up again to return the bound
     * object.
     */
    @Override
    public javax.jms.Topic createJmsTopic(String topicName) throws Exception {
        log.tracef ("createJmsTopic(%s)", topicName);
        final String jndiName = "java:/jms/topic/"+topicName;
        // Only NameNotFoundException means the topic is absent. Any other NamingException
        // propagates and nothing is created.
        try {
            javax.jms.Topic topic = (javax.jms.Topic) jndiLookup(jndiName);
            log.tracef ("Topic '%s' has been already created - do nothing", topicName);
            return topic;
        } catch (NameNotFoundException notExistEx) {
        }
        // Added before the topic exists, so the topic is restricted from the moment it is created.
        // The failure branch below removes these settings again.
        createTopicSecuritySettings(topicName);
        ModelNode mainOp = new ModelNode();
        mainOp.get("operation").set("add");
        mainOp.get("address").add("subsystem", "messaging");
        mainOp.get("address").add("hornetq-server", "default");
        mainOp.get("address").add("jms-topic", topicName);
        mainOp.get("entries").add(jndiName);

        // Try-with-resources closes the management client on both success and failure.
        try(ModelControllerClient client = connectToManagementInterface()) {
            ModelNode res = client.execute(mainOp);
            if(!res.hasDefined("outcome") || !"success".equals(res.get("outcome").asString())) {
                final String failureDescription = res.get("failure-description").asString();
                // This failure code is accepted, and the method continues to the final lookup. Any
                // other failure description undoes the security settings and throws.
                if(!failureDescription.startsWith("JBAS014803")) { // already created
                    removeTopicSecuritySettings(topicName); // revert creation of security settings in case of failure
                    throw new Exception("Unable to add JMS topic '" + topicName +
                            "', operation "+mainOp+" failed with result "+res);
                }
            }
        }
        // If the topic is still not bound under the JNDI name, this throws NameNotFoundException
        // to the caller.
        javax.jms.Topic topic = (javax.jms.Topic) jndiLookup(jndiName);
        log.tracef ("Topic '%s' has been created", topicName);
        return topic;
    }

    /**
     * Returns null, rather than throwing, when no topic is bound under the name. Other naming
     * errors propagate.
     */
    @Override
    public javax.jms.Topic getJmsTopic(String topicName) throws Exception {
        final String jndiName = "java:/jms/topic/"+topicName;
        try {
            return (javax.jms.Topic)jndiLookup(jndiName);
        } catch (NameNotFoundException notExistEx) {
            return null;
        }
    }

    /**
     * Runs only for topic names with a numeric domain prefix. The roles become "System,D" plus the
     * domain id; for example, "42_alerts" yields "System,D42" on address "jms.topic.42_alerts".
     * Unprefixed topics get no specific setting.
     */
    private void createTopicSecuritySettings(String topicName) throws Exception {
        if(JMS_TOPIC_IGNORE_SECURITY_SETTINGS) return;
        Matcher m = DOMAIN_TOPIC_PATTERN.matcher(topicName);
        if (m.find()) {
            long domainId = Long.parseLong(m.group(1));
            log.tracef ("createTopicSecuritySettings(%s)", topicName);
            HornetQServerControl hornetQServerControl = MBeanUtils.getInterface(
                            MBeanUtils.get().getMBeanServerThis(),
                            "org.hornetq:module=Core,type=Server",
                            HornetQServerControl.class);

            // Every permission except manage is granted to these two roles. Manage gets an empty
            // role list.
            String roles = "System,D"+domainId;
            //         Address Match  Send  Consume  CreateDurableQueue           DeleteDurableQueue        CreateNonDurableQueue      DeleteNonDurableQueue     manage
            hornetQServerControl.addSecuritySettings("jms.topic."+topicName, roles, roles,   roles,   roles, roles,                   roles,                  "");
            log.tracef ("Security settings for topic '%s' has been created", topicName);
        }
    }

    /**
     * Removes the setting only for names that match the domain pattern, as in the create step.
     * Failures are logged rather than thrown, so calling this during rollback does not replace the
     * exception being raised.
     */
    private void removeTopicSecuritySettings(String topicName) {
        if(JMS_TOPIC_IGNORE_SECURITY_SETTINGS) return;
        Matcher m = DOMAIN_TOPIC_PATTERN.matcher(topicName);
        if (m.find()) {
            log.tracef ("removeTopicSecuritySettings(%s)", topicName);
            HornetQServerControl hornetQServerControl = MBeanUtils.getInterface(
                            MBeanUtils.get().getMBeanServerThis(),
                            "org.hornetq:module=Core,type=Server",
                            HornetQServerControl.class);
            try {
                hornetQServerControl.removeSecuritySettings("jms.topic."+topicName);
            } catch (Exception e) {
                log.warnf("Unable to remove security settings for JMS topic '%s'", topicName, e);
            }
            log.tracef ("Security settings for topic '%s' has been removed", topicName);
        }
    }

    /**
     * Returns quietly if the topic is not bound in JNDI. In that case the security settings are
     * left alone.
     */
    @Override
    public void removeJmsTopic(String topicName) throws Exception {
        log.tracef ("removeJmsTopic(%s)", topicName);
        final String jndiName = "java:/jms/topic/"+topicName;
        try {
            jndiLookup(jndiName);
        } catch (NameNotFoundException notExistEx) {
            return; // already removed
        }
        ModelNode op = new ModelNode();
        op.get("operation").set("remove");
        op.get("address").add("subsystem", "messaging");
        op.get("address").add("hornetq-server", "default");
        op.get("address").add("jms-topic", topicName);

         // A failure matching the tolerated code is treated as success, and the security settings
         // are still removed. Any other failure throws before the settings are touched.
         try(ModelControllerClient client = connectToManagementInterface()) {
            ModelNode res = client.execute(op);
            if(!res.hasDefined("outcome") || !"success".equals(res.get("outcome").asString())) {
                final String failureDescription = res.get("failure-description").asString();
                if(!failureDescription.startsWith("JBAS014807")) { // already removed
                    throw new Exception("Unable to remove JMS topic '" + topicName +
                            "', operation "+op+" failed with result "+res);
                }
            }
         }
        log.tracef ("Topic '%s' has been removed", topicName);
        // Runs after the topic is removed, the reverse of the order used in createJmsTopic.
        removeTopicSecuritySettings(topicName);
    }

    /**
     * Adds and enables a deployment whose content is the file or directory named appName under the
     * deployments folder of the server base directory.
     */
    @Override
    public void deployApplication (String appName) throws Exception {
        // The hard-coded base directory is used only when jboss.server.base.dir is unset. It
        // serves only for the local directory check below.
        final String path = System.getProperty("jboss.server.base.dir", "/five9inf/vcc") + "/deployments/" + appName;
        // A directory is deployed as exploded content, with archive false. Anything else,
        // including a path that does not exist, is sent with archive true.
        boolean isArchive = !(new File(path).isDirectory());

        ModelNode op = new ModelNode();
        op.get("operation").set("add"); // should we provide relative-to and path as a parameters or forcibly assume such default values?
        op.get("address").add("deployment", appName);
        op.get("runtime-name").set(appName);
        ModelNode content = new ModelNode();
        content.get("path").set("deployments/" + appName);
        content.get("archive").set(isArchive);
        // The content path is resolved by the server relative to its own base directory, not
        // relative to the locally computed path.
        content.get("relative-to").set("jboss.server.base.dir");
        op.get("content").add(content);
        op.get("enabled").set(true);

        try(ModelControllerClient client = connectToManagementInterface()) {
            ModelNode res = client.execute(op);
            if(!res.hasDefined("outcome") || !"success".equals(res.get("outcome").asString())) {
                throw new Exception("Unable to deploy application '" + appName +
                        "', operation "+op+" failed with result "+res);
            }
         }
    }

    /**
     * Removes the deployment resource named appName. Any non-success outcome, including a missing
     * deployment, is thrown as an exception.
     */
    @Override
    public void undeployApplication (String appName) throws Exception {
        ModelNode op = new ModelNode();
        op.get("operation").set("remove");
        op.get("address").add("deployment", appName);

        try(ModelControllerClient client = connectToManagementInterface()) {
            ModelNode res = client.execute(op);
            if(!res.hasDefined("outcome") || !"success".equals(res.get("outcome").asString())) {
                throw new Exception("Unable to undeploy application '" + appName +
                        "', operation "+op+" failed with result "+res);
            }
         }
    }

    /**
     * Returns the raw response string of a recursive read of the datasources subsystem, including
     * runtime values. The outcome is not checked, so a failure response is returned as text.
     */
    @Override
    public String showDeployedDatasources() throws Exception{
        try(ModelControllerClient client = connectToManagementInterface()) {
            ModelNode op = new ModelNode();
            op.get("operation").set("read-resource");
            op.get("recursive").set(true);
            op.get("include-runtime").set(true);
            op.get("address").add("subsystem", "datasources");
            ModelNode res = client.execute(op);
            return res.toString();
        }
    }

    /**
     * Reads the pool statistics child of one datasource, including runtime values, and throws on
     * any non-success outcome.
     */
    public DataSourceStatistics getDataSourceStatistics(String dsName) throws Exception {
        try(ModelControllerClient client = connectToManagementInterface()) {
            ModelNode op = new ModelNode();
            op.get("operation").set("read-resource");
            op.get("include-runtime").set(true);
            ModelNode address = op.get("address");
            address.add("subsystem", "datasources");
            address.add("data-source", dsName);
            address.add("statistics", "pool");

            ModelNode res = client.execute(op);
            if(!res.hasDefined("outcome") || !"success".equals(res.get("outcome").asString())) {
                throw new Exception("Operation " + op + " has failed with result " + res);
            }
            ModelNode r = res.require("result");
            // The three counts are passed in the order active, available, in use. require fails if
            // the response has no result.
            return new DataSourceStatistics(r.get("ActiveCount").asInt(), r.get("AvailableCount").asInt(), r.get("InUseCount").asInt());
        }
    }

    /**
     * Sets statistics-enabled on the pool statistics resource of one named datasource.
     */
    public void enableDataSourceStatistics(String dsName) throws Exception {
        try(ModelControllerClient client = connectToManagementInterface()) {
            ModelNode op = new ModelNode();
            op.get("operation").set("write-attribute");
            op.get("name").set("statistics-enabled");
            op.get("value").set(true);
            ModelNode address = op.get("address");
            address.add("subsystem", "datasources");
            address.add("data-source", dsName);
            address.add("statistics", "pool");
            ModelNode res = client.execute(op);
            if(!res.hasDefined("outcome") || !"success".equals(res.get("outcome").asString())) {
                throw new Exception("Operation " + op + " has failed with result " + res);
            }
        }
    }

    /**
     * Lists datasources with one recursive read, then enables pool statistics on each over the
     * same client. Only children under "data-source" are visited.
     */
    public void enableDataSourceStatisticsOnAllDataSources() throws Exception {
        try(ModelControllerClient client = connectToManagementInterface()) {
            ModelNode op = new ModelNode();
            op.get("operation").set("read-resource");
            op.get("recursive").set(true);
            op.get("address").add("subsystem", "datasources");

            ModelNode res = client.execute(op);
            if(!res.hasDefined("outcome") || !"success".equals(res.get("outcome").asString())) {
                throw new Exception("Operation " + op + " has failed with result " + res);
            }
            // keys() yields the datasource names from the recursive read result.
            Collection<String> names = res.require("result").get("data-source").keys();

            // Stops at the first failure and throws. Datasources handled before it keep statistics
            // enabled.
            for(String name : names) {
                op = new ModelNode();
                op.get("operation").set("write-attribute");
                op.get("name").set("statistics-enabled");
                op.get("value").set(true);
                ModelNode address = op.get("address");
                address.add("subsystem", "datasources");
                address.add("data-source", name);
                address.add("statistics", "pool");
                res = client.execute(op);
                if(!res.hasDefined("outcome") || !"success".equals(res.get("outcome").asString())) {
                    throw new Exception("Operation " + op + " has failed with result " + res);
                }
            }
        }
    }

    /**
     * Returns all attributes read from the first found data source among data sources specified by dataSourceNames.
     */
    protected List<Property> coalesceDsAttributes(ModelControllerClient client, String... dataSourceNames) throws Exception {
        // op and res live outside the loop so the final exception can report the last attempt.
        // With no names given, both stay null and the message reads "Operation null has failed
        // with result null".
        ModelNode op = null;
        ModelNode res = null;
        // Tries each name in the order given and returns the first successful read. For example,
        // with (customer, main) the main pool is used only when reading the customer pool fails.
        for(String dataSourceName : dataSourceNames) {
            op = new ModelNode();
            op.get("operation").set("read-resource");
            op.get("recursive").set(true);
            op.get("address").add("subsystem", "datasources");
            op.get("address").add("data-source", dataSourceName);
            res = client.execute(op);
            if(res.hasDefined("outcome") && "success".equals(res.get("outcome").asString())) {
                return res.require("result").asPropertyList();
            }
        }
        throw new Exception("Operation " + op + " has failed with result " + res);
    }

    /**
     * Recreates each listed datasource from a template of existing pool attributes. Progress goes
     * to the logger passed in, which shadows the class logger inside this method. An empty
     * collection returns without opening a management connection.
     */
    public void deployCustomerDatasources(Collection<DataSourceInfo> datasources, org.jboss.logging.Logger log) throws Exception {
        log.debugf("deployCustomerDatasources: %s", datasources);
        if(!datasources.isEmpty()) {

        // Both templates are read once before the loop, even when every datasource uses only one
        // of them.
        try(ModelControllerClient client = connectToManagementInterface()) {
            // read all attributes of the existent data sources to copy them to the new one
            List<Property> mainDsRwAttributes = DataSources.CUSTOMER_DB_USER.isEmpty() ?
                    coalesceDsAttributes(client, DataSources.MAIN_DB_RW_POOL_NAME) :
                    coalesceDsAttributes(client, DataSources.CUSTOMER_DB_POOL_NAME, DataSources.MAIN_DB_RW_POOL_NAME);
            // When REP_CUSTOMER_DB_USER is empty, only the main replica pool is tried. Otherwise
            // the replica customer pool is preferred and the main replica pool is the fallback.
            List<Property> mainDsRepAttributes = DataSources.REP_CUSTOMER_DB_USER.isEmpty() ?
                    coalesceDsAttributes(client, DataSources.MAIN_DB_REP_POOL_NAME) :
                    coalesceDsAttributes(client, DataSources.REP_CUSTOMER_DB_POOL_NAME, DataSources.MAIN_DB_REP_POOL_NAME);

            ModelNode op = null;
            // A fresh ModelNode is undefined. Comparing against it lets the copy step skip
            // template attributes that have no value.
            final ModelNode undefined = new ModelNode();
            for(DataSourceInfo ds : datasources) {
                log.info("Deploying customer datasource '" + ds.name + "'...");

                // undeploy if already deployed
                op = new ModelNode();
                op.get("operation").set("remove");
                op.get("address").add("subsystem", "datasources");
                op.get("address").add("data-source", ds.name);
                // The result is ignored, so a datasource that does not exist yet does not stop the
                // loop. This remove runs on its own, outside the composite below.
                client.execute(op);

                // Setting the empty address puts the composite at the root, so all of its steps
                // apply together in one request.
                ModelNode compositeOp = new ModelNode();
                compositeOp.get("operation").set("composite");
                compositeOp.get("address");

                final Map<String, String> connProperties = new HashMap<String, String>();

                op = new ModelNode();
                // Names beginning with "Rep" take the replica template. All other names take the
                // read-write template.
                List<Property> mainDsAttributes = ds.name.startsWith("Rep") ? mainDsRepAttributes : mainDsRwAttributes;
                for(Property attr : mainDsAttributes) {
                    if(attr.getValue().equals(undefined)) continue;
                    // Connection properties are child resources in the template. Here they are
                    // flattened into a name-to-value map so they can be re-added as separate
                    // steps.
                    if("connection-properties".equals(attr.getName())) {
                        for(Property prop : attr.getValue().asPropertyList()) {
                           connProperties.put(prop.getName(), prop.getValue().get("value").asString());
                        }
                    } else {
                        op.get(attr.getName()).set(attr.getValue().clone());
                    }
                }
                // putIfAbsent gives the template's properties priority. A property supplied by the
                // DataSourceInfo is used only when the template lacks that name.
                if(ds.connectionProperties != null) {
                    for(Map.Entry<String, String> entry : ds.connectionProperties.entrySet() ) {
                        connProperties.putIfAbsent(entry.getKey(), entry.getValue());
                    }
                }
                // These values are set after the template copy, so they override any copied
                // values: the JNDI name becomes "java:/" plus the datasource name, the URL comes
                // from the DataSourceInfo, and the pool minimum is 0.
                op.get("operation").set("add");
                op.get("address").add("subsystem", "datasources");
                op.get("address").add("data-source", ds.name);
                op.get("jndi-name").set("java:/" + ds.name);
                op.get("connection-url").set(ds.connectionUrl);
                op.get("min-pool-size").set(0);
                compositeOp.get("steps").add(op);

                // Each connection property is added as a child resource in a later step than the
                // datasource add, because the child needs its parent datasource to exist.
                for(Map.Entry<String, String> entry : connProperties.entrySet()) {
                    op = new ModelNode();
                    op.get("operation").set("add");
                    op.get("address").add("subsystem", "datasources");
                    op.get("address").add("data-source", ds.name);
                    op.get("address").add("connection-properties", entry.getKey());
                    op.get("value").set(entry.getValue());
                    compositeOp.get("steps").add(op);
                }

                // Enabling is the last step, after the datasource and all its properties are in
                // place.
                op = new ModelNode();
                op.get("operation").set("enable");
                op.get("address").add("subsystem", "datasources");
                op.get("address").add("data-source", ds.name);
                compositeOp.get("steps").add(op);

                // A failed composite throws at once. Datasources earlier in the collection stay
                // deployed, and this one has already been removed by the separate step above.
                ModelNode res = client.execute(compositeOp);
                if(!res.hasDefined("outcome") || !"success".equals(res.get("outcome").asString())) {
                    throw new Exception("Deployment of customer datasource '" + ds.name +
                            "' has failed, operation: " + compositeOp
                            + ", result: " + res);
                }
                log.info("Data source " + ds.name + " has been successfully deployed");
            }

        }
        }
    }

    /**
     * Removes each named datasource over one management client and logs through the logger passed
     * in. An empty collection does nothing.
     */
    public void undeployDatasources(Collection<String> datasources, org.jboss.logging.Logger log) throws Exception {
        log.debugf("undeployDatasources: %s", datasources);
        if(!datasources.isEmpty()) {

            try(ModelControllerClient client = connectToManagementInterface()) {
                // Stops at the first failed removal, including one for a name that does not exist.
                // Earlier datasources stay removed.
                for(String dsName : datasources) {
                    ModelNode op = new ModelNode();
                    op.get("operation").set("remove");
                    op.get("address").add("subsystem", "datasources");
                    op.get("address").add("data-source", dsName);
                    ModelNode res = client.execute(op);
                    if(!res.hasDefined("outcome") || !"success".equals(res.get("outcome").asString())) {
                        throw new Exception("Undeploying of datasource '" + dsName +
                                "' has failed, operation: " +op
                                + ", result: " + res);
                    }
                    log.info("Data source " + dsName + " has been successfully undeployed");
                }
            }
        }
    }
}
