/*
 * Stand-in for the JBoss EAP 6 server that hosts the library (the server itself can't be had here).
 * One call, start(), gives this JVM what the library looks up in the server: JNDI (simple-jndi memory
 * context), the MariaDB data sources of the datasources subsystem (Connector/J), Narayana's
 * TransactionManager and UserTransaction, a mail session, an embedded HornetQ 2.3 with its JMS objects, the
 * native management port (JBoss Remoting with the real management protocol handler and remoting-jmx in
 * front of ManagementModel) and the JMX-over-HTTP(S) endpoint. Loopback only. Settings are system properties:
 * standin.db.url, standin.db.user, standin.db.password, standin.dir, standin.jms.port, standin.jms.password,
 * jboss.management.native.port, vcc.jmx.client.httpPort / httpsPort.
 */
package standin;

import com.arjuna.ats.arjuna.common.CoordinatorEnvironmentBean;
import com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean;
import com.arjuna.common.internal.util.propertyservice.BeanPopulator;
import com.syratec.db.Connections;
import com.syratec.db.DataSources;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.mail.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.sasl.AuthorizeCallback;

import org.apache.commons.io.IOUtils;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.invm.InVMAcceptorFactory;
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.core.security.Role;
import org.hornetq.core.server.HornetQServer;
import org.hornetq.core.server.HornetQServers;
import org.hornetq.core.server.JournalType;
import org.hornetq.jms.server.impl.JMSServerManagerImpl;
import org.hornetq.spi.core.naming.BindingRegistry;
import org.hornetq.spi.core.security.HornetQSecurityManagerImpl;
import org.jboss.as.controller.remote.ModelControllerClientOperationHandler;
import org.jboss.as.controller.remote.ResponseAttachmentInputStreamSupport;
import org.jboss.as.protocol.mgmt.ManagementChannelHandler;
import org.jboss.as.protocol.mgmt.ManagementClientChannelStrategy;
import org.jboss.dmr.ModelNode;
import org.jboss.remoting3.Channel;
import org.jboss.remoting3.Endpoint;
import org.jboss.remoting3.OpenListener;
import org.jboss.remoting3.Remoting;
import org.jboss.remoting3.remote.RemoteConnectionProviderFactory;
import org.jboss.remoting3.security.AuthorizingCallbackHandler;
import org.jboss.remoting3.security.UserInfo;
import org.jboss.remoting3.spi.NetworkServerProvider;
import org.jboss.remotingjmx.RemotingConnectorServer;
import org.xnio.OptionMap;
import org.xnio.Options;
import org.xnio.Property;
import org.xnio.Sequence;
import org.xnio.channels.AcceptingChannel;

public final class EapStandIn {

    public static final String DB_URL = System.getProperty("standin.db.url", "jdbc:mysql://127.0.0.1:3306/security");
    public static final String DB_USER = System.getProperty("standin.db.user", "security");
    public static final String DB_PASSWORD = System.getProperty("standin.db.password", "security");
    public static final File DIR = new File(System.getProperty("standin.dir", "target/standin")).getAbsoluteFile();
    public static final int JMS_PORT = Integer.getInteger("standin.jms.port", 5445);
    public static final String JMS_PASSWORD = System.getProperty("standin.jms.password", "jms-password");

    private static EapStandIn running;

    private final ManagementModel model;
    public final HornetQServer hornetQ;
    private final JMSServerManagerImpl jms;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor();
    private final Endpoint endpoint;
    private final AcceptingChannel<?> managementServer;
    private final RemotingConnectorServer jmxServer;
    private JmxHttpEndpoint jmxHttp;

    /** Starts the stand-in for this JVM, once; later calls return the running one. */
    public static synchronized EapStandIn start() throws Exception {
        if (running == null) {
            running = new EapStandIn();
        }
        return running;
    }

    public static synchronized void stop() throws Exception {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    private static void setDefault(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }

    private EapStandIn() throws Exception {
        // server configuration, as standalone.xml would hold it
        setDefault("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        setDefault("org.osjava.sj.jndi.shared", "true");
        setDefault("org.osjava.sj.jndi.ignoreClose", "true");
        setDefault("five9.domainhost", "localhost");
        setDefault("jboss.server.base.dir", new File(DIR, "base").getPath());
        setDefault("vcc.jms.username", "jms");
        if (System.getProperty("vcc.jms.encrypted-password") == null) {
            File masterKey = new File(DIR, "master-key.pem");
            System.setProperty("vcc.jms.encrypted-password", Keys.create(masterKey).encrypt(JMS_PASSWORD));
            System.setProperty("vcc.crypto.master-key", masterKey.getPath());
        }
        InitialContext jndi = new InitialContext();

        BeanPopulator.getDefaultInstance(ObjectStoreEnvironmentBean.class).setObjectStoreDir(new File(DIR, "tx").getPath());
        BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, "communicationStore").setObjectStoreDir(new File(DIR, "tx").getPath());
        BeanPopulator.getDefaultInstance(CoordinatorEnvironmentBean.class).setTransactionStatusManagerEnable(false);
        jndi.rebind("java:/TransactionManager", com.arjuna.ats.jta.TransactionManager.transactionManager());
        jndi.rebind("java:jboss/UserTransaction", com.arjuna.ats.jta.UserTransaction.userTransaction());

        Properties mail = new Properties();
        mail.setProperty("mail.smtp.host", "127.0.0.1");
        jndi.rebind("java:jboss/mail/Default", Session.getInstance(mail));

        hornetQ = startHornetQ();
        jms = new JMSServerManagerImpl(hornetQ, new JndiRegistry(jndi));
        jms.start();
        jms.createQueue(false, "logViewQueue", null, false, "java:/jms/queue/logViewQueue");
        jms.createConnectionFactory("InVmConnectionFactory", false, JMSFactoryType.CF, Arrays.asList("in-vm"), "java:/ConnectionFactory");
        jms.createConnectionFactory("RemoteConnectionFactory", false, JMSFactoryType.CF, Arrays.asList("netty"),
                "java:jboss/exported/jms/RemoteConnectionFactory", "java:/InternalRemoteConnectionFactory");

        model = new ManagementModel(jms);
        String[][] pools = {
            {DataSources.MAIN_DB_RW_POOL_NAME, DataSources.MAIN_DB_RW_JNDI_NAME},
            {DataSources.MAIN_DB_RO_POOL_NAME, DataSources.MAIN_DB_RO_JNDI_NAME},
            {DataSources.MAIN_DB_REP_POOL_NAME, DataSources.MAIN_DB_REP_JNDI_NAME},
            {DataSources.LOG_DB_POOL_NAME, DataSources.LOG_DB_JNDI_NAME},
            {DataSources.DATACENTER_DB_POOL_NAME, DataSources.DATACENTER_DB_JNDI_NAME},
            {DataSources.GR_DB_POOL_NAME, DataSources.GR_DB_JNDI_NAME},
            {DataSources.REPLICATION_CONTROL_DB_POOL_NAME, DataSources.REPLICATION_CONTROL_DB_JNDI_NAME},
            {DataSources.SCC_DB_POOL_NAME, DataSources.SCC_DB_JNDI_NAME},
            {DataSources.REP_SCC_DB_POOL_NAME, DataSources.REP_SCC_DB_JNDI_NAME},
        };
        for (String[] pool : pools) {
            addPool(pool[0], pool[1]);
        }
        loadSchema();

        endpoint = Remoting.createEndpoint("standin", OptionMap.EMPTY);
        endpoint.addConnectionProvider("remote", new RemoteConnectionProviderFactory(), OptionMap.create(Options.SSL_ENABLED, false));
        OptionMap serverOptions = OptionMap.builder()
                .set(Options.SSL_ENABLED, false)
                .set(Options.SASL_MECHANISMS, Sequence.of("JBOSS-LOCAL-USER", "ANONYMOUS"))
                .set(Options.SASL_POLICY_NOANONYMOUS, false)
                .set(Options.SASL_PROPERTIES, Sequence.of(Property.of("jboss.sasl.local-user.default-user", "$local")))
                .getMap();
        managementServer = endpoint.getConnectionProviderInterface("remote", NetworkServerProvider.class).createServer(
                new InetSocketAddress("127.0.0.1", Integer.getInteger("jboss.management.native.port", 9999)),
                serverOptions, mechanism -> new AuthorizeAll(), null);
        endpoint.registerService("management", new OpenListener() {
            @Override
            public void channelOpened(Channel channel) {
                ManagementChannelHandler handler = new ManagementChannelHandler(ManagementClientChannelStrategy.create(channel), executor);
                // Every management operation runs with a fresh, empty Subject and no role checks,
                // whereas EAP hands the operation handler the subject of the caller who
                // authenticated on the connection.
                handler.addHandlerFactory(new ModelControllerClientOperationHandler(model, handler,
                        new ResponseAttachmentInputStreamSupport(scheduled), executor, new Subject()));
                channel.receiveMessage(handler.getReceiver());
            }

            @Override
            public void registrationTerminated() {
            }
        }, OptionMap.EMPTY);
        jmxServer = new RemotingConnectorServer(ManagementFactory.getPlatformMBeanServer(), endpoint);
        jmxServer.start();

        startJmxHttp();
    }

    private HornetQServer startHornetQ() {
        ConfigurationImpl cfg = new ConfigurationImpl();
        cfg.setJournalType(JournalType.NIO);
        cfg.setJournalDirectory(new File(DIR, "hornetq/journal").getPath());
        cfg.setBindingsDirectory(new File(DIR, "hornetq/bindings").getPath());
        cfg.setPagingDirectory(new File(DIR, "hornetq/paging").getPath());
        cfg.setLargeMessagesDirectory(new File(DIR, "hornetq/large-messages").getPath());
        cfg.setSecurityEnabled(true);
        cfg.setJMXManagementEnabled(true);
        Map<String, Object> netty = new HashMap<>();
        netty.put("host", "127.0.0.1");
        netty.put("port", JMS_PORT);
        cfg.getAcceptorConfigurations().add(new TransportConfiguration(InVMAcceptorFactory.class.getName()));
        cfg.getAcceptorConfigurations().add(new TransportConfiguration(NettyAcceptorFactory.class.getName(), netty));
        cfg.getConnectorConfigurations().put("in-vm", new TransportConfiguration(InVMConnectorFactory.class.getName()));
        cfg.getConnectorConfigurations().put("netty", new TransportConfiguration(NettyConnectorFactory.class.getName(), netty));
        cfg.getIncomingInterceptorClassNames().add("com.syratec.audit.AuditHornetQInterceptor");
        cfg.getSecurityRoles().put("#", Collections.singleton(new Role("System", true, true, true, true, true, true, true)));
        HornetQSecurityManagerImpl security = new HornetQSecurityManagerImpl();
        security.addUser(System.getProperty("vcc.jms.username"), JMS_PASSWORD);
        security.addRole(System.getProperty("vcc.jms.username"), "System");
        return HornetQServers.newHornetQServer(cfg, ManagementFactory.getPlatformMBeanServer(), security, false);
    }

    /** Adds and enables a data source on the stand-in's MariaDB through the management model. */
    private void addPool(String name, String jndiName) {
        ModelNode add = new ModelNode();
        add.get("operation").set("add");
        add.get("address").add("subsystem", "datasources");
        add.get("address").add("data-source", name);
        add.get("jndi-name").set(jndiName);
        add.get("connection-url").set(DB_URL);
        add.get("driver-name").set("mysql");
        add.get("user-name").set(DB_USER);
        add.get("password").set(DB_PASSWORD);
        add.get("enabled").set(true);
        ModelNode enable = new ModelNode();
        enable.get("operation").set("enable");
        enable.get("address").set(add.get("address"));
        model.execute(add);
        ModelNode res = model.execute(enable);
        if (!"success".equals(res.get("outcome").asString())) {
            throw new IllegalStateException("Data source " + name + ": " + res);
        }
    }

    /** Creates the library's tables (schema.sql of the library) in the stand-in's database. */
    private static void loadSchema() throws Exception {
        String sql;
        try (InputStream in = EapStandIn.class.getResourceAsStream("/schema.sql")) {
            sql = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
        try (Connection conn = Connections.getAppConnection(true); Statement st = conn.createStatement()) {
            for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!statement.trim().isEmpty()) {
                    st.execute(statement);
                }
            }
        }
    }

    public synchronized void startJmxHttp() throws Exception {
        if (jmxHttp == null) {
            jmxHttp = new JmxHttpEndpoint(DIR);
        }
    }

    public synchronized void stopJmxHttp() {
        if (jmxHttp != null) {
            jmxHttp.stop();
            jmxHttp = null;
        }
    }

    private void close() throws Exception {
        stopJmxHttp();
        jmxServer.stop();
        managementServer.close();
        endpoint.close();
        jms.stop();
        executor.shutdownNow();
        scheduled.shutdownNow();
    }

    /** Binds HornetQ's JMS objects at their full names in the stand-in's JNDI. */
    static class JndiRegistry implements BindingRegistry {
        private final InitialContext jndi;

        JndiRegistry(InitialContext jndi) {
            this.jndi = jndi;
        }

        @Override
        public Object lookup(String name) {
            try {
                return jndi.lookup(name);
            } catch (NamingException e) {
                return null;
            }
        }

        @Override
        public boolean bind(String name, Object obj) {
            try {
                jndi.rebind(name, obj);
                return true;
            } catch (NamingException e) {
                return false;
            }
        }

        @Override
        public void unbind(String name) {
            try {
                jndi.unbind(name);
            } catch (NamingException e) {
                // already gone
            }
        }

        @Override
        public Object getContext() {
            return jndi;
        }

        @Override
        public void setContext(Object ctx) {
        }

        @Override
        public void close() {
        }
    }

    /** Lets every caller in, as the local-user and anonymous mechanisms of a developer's server do. */
    static class AuthorizeAll implements AuthorizingCallbackHandler {
        @Override
        public void handle(Callback[] callbacks) {
            for (Callback callback : callbacks) {
                if (callback instanceof AuthorizeCallback) {
                    ((AuthorizeCallback) callback).setAuthorized(true);
                }
            }
        }

        @Override
        public UserInfo createUserInfo(java.util.Collection<java.security.Principal> principals) {
            // The principals are ignored and every connection gets the user name $local, where EAP
            // names the user that the SASL mechanism authenticated.
            return () -> "$local";
        }
    }
}
