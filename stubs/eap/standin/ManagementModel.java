/*
 * Part of the JBoss EAP 6 stand-in (stubs/), not of the library: a plain in-memory management model
 * behind the stand-in's native management port. It answers just the operations the library sends
 * (whoami, read-resource, add, remove, write-attribute, enable, composite) on the resources it uses:
 * subsystem=datasources/data-source=*, deployment=*, subsystem=messaging/hornetq-server=default/jms-topic=*.
 */
package standin;

import com.mysql.cj.jdbc.MysqlDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;

import org.hornetq.jms.server.JMSServerManager;
import org.jboss.as.controller.ModelController;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.Operation;
import org.jboss.as.controller.client.OperationAttachments;
import org.jboss.as.controller.client.OperationMessageHandler;
import org.jboss.as.controller.client.OperationResponse;
import org.jboss.as.controller.registry.NotificationHandlerRegistration;
import org.jboss.dmr.ModelNode;
import org.jboss.dmr.Property;

class ManagementModel implements ModelController {

    private static final Pattern DATASOURCES = Pattern.compile("subsystem=datasources");
    private static final Pattern DATA_SOURCE = Pattern.compile("subsystem=datasources/data-source=([^/]+)");
    private static final Pattern CONNECTION_PROPERTY = Pattern.compile("subsystem=datasources/data-source=([^/]+)/connection-properties=([^/]+)");
    private static final Pattern POOL_STATISTICS = Pattern.compile("subsystem=datasources/data-source=([^/]+)/statistics=pool");
    private static final Pattern DEPLOYMENT = Pattern.compile("deployment=([^/]+)");
    private static final Pattern JMS_TOPIC = Pattern.compile("subsystem=messaging/hornetq-server=default/jms-topic=([^/]+)");

    static class DataSourceEntry {
        final ModelNode model = new ModelNode();
        boolean statisticsEnabled;
        CountingDataSource bound;
    }

    static class Failed extends Exception {
        Failed(String message) {
            super(message);
        }
    }

    private final Map<String, DataSourceEntry> dataSources = new LinkedHashMap<>();
    private final Map<String, ModelNode> deployments = new LinkedHashMap<>();
    private final Map<String, ModelNode> topics = new LinkedHashMap<>();
    private final JMSServerManager jms;

    ManagementModel(JMSServerManager jms) {
        this.jms = jms;
    }

    @Override
    public OperationResponse execute(Operation operation, OperationMessageHandler handler, OperationTransactionControl control) {
        // The message handler and transaction control are ignored, so each change takes effect at
        // once; EAP's controller first reports the prepared result through the control and commits
        // only afterwards.
        return OperationResponse.Factory.createSimple(execute(operation.getOperation()));
    }

    synchronized ModelNode execute(ModelNode op) {
        ModelNode response = new ModelNode();
        try {
            ModelNode result = dispatch(op);
            response.get("outcome").set("success");
            if (result.isDefined()) {
                response.get("result").set(result);
            }
        } catch (Exception e) {
            response.get("outcome").set("failed");
            response.get("failure-description").set(e instanceof Failed ? e.getMessage() : e.toString());
        }
        return response;
    }

    private ModelNode dispatch(ModelNode op) throws Exception {
        String name = op.get("operation").asString();
        List<Property> address = op.hasDefined("address") ? op.get("address").asPropertyList() : Collections.<Property>emptyList();
        StringBuilder sb = new StringBuilder();
        for (Property p : address) {
            sb.append(sb.length() > 0 ? "/" : "").append(p.getName()).append('=').append(p.getValue().asString());
        }
        String path = sb.toString();
        switch (name) {
            case "whoami":
                ModelNode identity = new ModelNode();
                identity.get("identity", "username").set("$local");
                return identity;
            case "composite":
                return composite(op);
            case "read-resource":
                return readResource(path, op.get("recursive").asBoolean(false), op.get("include-runtime").asBoolean(false));
            case "add":
                return add(path, op);
            case "remove":
                return remove(path);
            case "write-attribute":
                return writeAttribute(path, op.get("name").asString(), op.get("value"));
            case "enable":
                return enable(path);
            default:
                throw new Failed("JBAS014884: No operation named '" + name + "' exists at address " + address);
        }
    }

    private ModelNode composite(ModelNode op) throws Failed {
        ModelNode result = new ModelNode();
        List<ModelNode> steps = op.get("steps").asList();
        for (int i = 0; i < steps.size(); i++) {
            ModelNode res = execute(steps.get(i));
            result.get("step-" + (i + 1)).set(res);
            if (!"success".equals(res.get("outcome").asString())) {
                // Steps that already succeeded stay applied, and the step results gathered so far
                // are dropped with the failure; EAP runs a composite as one unit and rolls back
                // every step when one fails.
                throw new Failed("JBAS014653: Composite operation failed: step-" + (i + 1) + ": " + res.get("failure-description").asString());
            }
        }
        return result;
    }

    private static Failed notFound(String path) {
        return new Failed("JBAS014807: Management resource '" + path + "' not found");
    }

    private DataSourceEntry dataSource(String name, String path) throws Failed {
        DataSourceEntry ds = dataSources.get(name);
        if (ds == null) {
            throw notFound(path);
        }
        return ds;
    }

    private ModelNode readResource(String path, boolean recursive, boolean runtime) throws Failed {
        Matcher m;
        if (DATASOURCES.matcher(path).matches()) {
            ModelNode result = new ModelNode();
            for (Map.Entry<String, DataSourceEntry> e : dataSources.entrySet()) {
                result.get("data-source", e.getKey()).set(recursive ? dataSourceResource(e.getValue(), runtime) : new ModelNode());
            }
            return result;
        } else if ((m = DATA_SOURCE.matcher(path)).matches()) {
            return dataSourceResource(dataSource(m.group(1), path), runtime);
        } else if ((m = POOL_STATISTICS.matcher(path)).matches()) {
            return statistics(dataSource(m.group(1), path), runtime);
        } else if ((m = DEPLOYMENT.matcher(path)).matches() && deployments.containsKey(m.group(1))) {
            return deployments.get(m.group(1));
        } else if ((m = JMS_TOPIC.matcher(path)).matches() && topics.containsKey(m.group(1))) {
            return topics.get(m.group(1));
        }
        throw notFound(path);
    }

    private static ModelNode dataSourceResource(DataSourceEntry ds, boolean runtime) {
        ModelNode result = ds.model.clone();
        if (runtime) {
            result.get("statistics", "pool").set(statistics(ds, true));
        }
        return result;
    }

    private static ModelNode statistics(DataSourceEntry ds, boolean runtime) {
        ModelNode result = new ModelNode();
        result.get("statistics-enabled").set(ds.statisticsEnabled);
        if (runtime) {
            int inUse = ds.bound != null ? ds.bound.inUse.get() : 0;
            // Only three pool metrics are given, all taken from the wrapper's in-use counter and
            // max-pool-size (20 when unset), e.g. 3 in use of 20 gives AvailableCount 17; EAP's
            // pool statistics hold many more.
            result.get("ActiveCount").set(inUse);
            result.get("AvailableCount").set(ds.model.get("max-pool-size").asInt(20) - inUse);
            result.get("InUseCount").set(inUse);
        }
        return result;
    }

    private ModelNode add(String path, ModelNode op) throws Exception {
        Matcher m;
        ModelNode params = op.clone();
        params.remove("operation");
        params.remove("address");
        params.remove("operation-headers");
        if ((m = DATA_SOURCE.matcher(path)).matches()) {
            if (dataSources.containsKey(m.group(1))) {
                throw new Failed("JBAS014803: Duplicate resource [" + path + "]");
            }
            DataSourceEntry ds = new DataSourceEntry();
            ds.model.set(params);
            dataSources.put(m.group(1), ds);
        } else if ((m = CONNECTION_PROPERTY.matcher(path)).matches()) {
            dataSource(m.group(1), path).model.get("connection-properties", m.group(2), "value").set(params.get("value"));
        } else if ((m = DEPLOYMENT.matcher(path)).matches()) {
            if (deployments.containsKey(m.group(1))) {
                throw new Failed("JBAS014803: Duplicate resource [" + path + "]");
            }
            ModelNode content = params.get("content").get(0);
            File file = new File(System.getProperty(content.get("relative-to").asString(), ""), content.get("path").asString());
            if (!file.exists()) {
                throw new Failed("JBAS018717: No deployment content with path " + file + " found");
            }
            // Only the content file's existence is checked and the parameters are kept; nothing is
            // deployed or started, unlike EAP, which stores the content and deploys it when
            // enabled.
            deployments.put(m.group(1), params);
        } else if ((m = JMS_TOPIC.matcher(path)).matches()) {
            if (topics.containsKey(m.group(1))) {
                throw new Failed("JBAS014803: Duplicate resource [" + path + "]");
            }
            List<String> entries = new ArrayList<>();
            for (ModelNode entry : params.get("entries").asList()) {
                entries.add(entry.asString());
            }
            jms.createTopic(false, m.group(1), entries.toArray(new String[0]));
            topics.put(m.group(1), params);
        } else {
            throw notFound(path);
        }
        return new ModelNode();
    }

    private ModelNode remove(String path) throws Exception {
        Matcher m;
        if ((m = DATA_SOURCE.matcher(path)).matches()) {
            DataSourceEntry ds = dataSource(m.group(1), path);
            if (ds.bound != null) {
                new InitialContext().unbind(ds.model.get("jndi-name").asString());
            }
            dataSources.remove(m.group(1));
        } else if ((m = DEPLOYMENT.matcher(path)).matches() && deployments.containsKey(m.group(1))) {
            deployments.remove(m.group(1));
        } else if ((m = JMS_TOPIC.matcher(path)).matches() && topics.containsKey(m.group(1))) {
            jms.destroyTopic(m.group(1));
            topics.remove(m.group(1));
        } else {
            throw notFound(path);
        }
        return new ModelNode();
    }

    private ModelNode writeAttribute(String path, String name, ModelNode value) throws Failed {
        Matcher m;
        if ((m = POOL_STATISTICS.matcher(path)).matches() && "statistics-enabled".equals(name)) {
            dataSource(m.group(1), path).statisticsEnabled = value.asBoolean();
        } else if ((m = DATA_SOURCE.matcher(path)).matches()) {
            // Any attribute name is stored here without validation, and a changed URL or
            // credential reaches the bound data source only at the next enable; EAP rejects
            // unknown attributes.
            dataSource(m.group(1), path).model.get(name).set(value);
        } else {
            throw new Failed("JBAS014792: Unknown attribute " + name + " of " + path);
        }
        return new ModelNode();
    }

    /** Binds a Connector/J data source with the resource's URL, user, password and connection properties. */
    private ModelNode enable(String path) throws Exception {
        Matcher m = DATA_SOURCE.matcher(path);
        if (!m.matches()) {
            throw notFound(path);
        }
        DataSourceEntry ds = dataSource(m.group(1), path);
        MysqlDataSource mysql = new MysqlDataSource();
        mysql.setURL(ds.model.get("connection-url").asString());
        mysql.setUser(ds.model.get("user-name").asString());
        mysql.setPassword(ds.model.get("password").asString());
        Properties props = new Properties();
        if (ds.model.hasDefined("connection-properties")) {
            for (Property p : ds.model.get("connection-properties").asPropertyList()) {
                props.setProperty(p.getName(), p.getValue().get("value").asString());
            }
        }
        mysql.initializeProperties(props);
        ds.bound = new CountingDataSource(mysql);
        new InitialContext().rebind(ds.model.get("jndi-name").asString(), ds.bound);
        ds.model.get("enabled").set(true);
        return new ModelNode();
    }

    // not called by the management protocol handler

    @Override
    public ModelNode execute(ModelNode operation, OperationMessageHandler handler, OperationTransactionControl control,
            OperationAttachments attachments) {
        return execute(operation);
    }

    @Override
    public ModelControllerClient createClient(Executor executor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NotificationHandlerRegistration getNotificationRegistry() {
        throw new UnsupportedOperationException();
    }
}
