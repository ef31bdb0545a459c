/*
 * Builds a log4j appender from a configuration element's attributes, packing them into
 * ElasticManager.FactoryData and leaving the writing of events to the manager it gets back by
 * name. Every appender constructed is registered with ElasticSync along with its sync flag.
 */
package net.zalritec.utility.log4j2_elastic;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.appender.db.AbstractDatabaseAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Ships log events to Elasticsearch through an ElasticManager. With sync on, the first such
 * appender starts ElasticSync with its cluster, URIs, node and service.
 */
@Plugin(name = "ElasticAppender", category = "Core", elementType = "appender", printObject = true)
public class ElasticAppender extends AbstractDatabaseAppender<ElasticManager> {

    private static final long serialVersionUID = -4163297212843719482L;

    public ElasticAppender(String name, Filter filter, boolean ignoreExceptions,
            ElasticManager manager, boolean syncSource) {
        super(name, filter, ignoreExceptions, manager);
        // Registration runs for every appender, whether sync is on or off. It comes after the
        // superclass has set the manager, so the appender handed over already holds it.
        ElasticSync.register(this, syncSource);
    }

    /**
     * Gives the typed manager to outside code, such as the tests, so it can read or change the
     * index and rotation of a running appender.
     */
    public ElasticManager getElasticManager() {
        return getManager();
    }

    /**
     * Missing attributes default to the name "NameMissing", level ALL, index logstash, type logs,
     * rotate NO, flush 30 seconds, no buffering, cluster elasticsearch on tcp://localhost:9300,
     * this host's name as node, service "NameMissing" and sync off.
     */
    @PluginFactory
    public static ElasticAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginAttribute("uri") String uri,
            @PluginAttribute("cluster") String cluster,
            @PluginAttribute("index") String index,
            @PluginAttribute("rotate") RotateIndexType rotate,
            @PluginAttribute("type") String type,
            @PluginAttribute("node") String node,
            @PluginAttribute("service") String service,
            @PluginAttribute(value = "bufferSize", defaultInt = 0) int bufferSize,
            @PluginAttribute(value = "flush", defaultInt = 30) int flush,
            @PluginAttribute("level") Level level,
            @PluginAttribute(value = "sync", defaultBoolean = false) boolean sync,
            @PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) boolean ignoreExceptions,
            @PluginElement("Filter") Filter filter) {
        if (name == null)
            name = "NameMissing";
        ElasticManager.FactoryData data = new ElasticManager.FactoryData(bufferSize);
        data.uri = new ArrayList<URI>();
        for (String act : (uri == null ? "tcp://localhost:9300" : uri).split(","))
            data.uri.add(URI.create(act.trim()));
        data.cluster = cluster == null ? "elasticsearch" : cluster;
        data.index = index == null ? "logstash" : index;
        data.rotate = rotate == null ? RotateIndexType.NO : rotate;
        data.type = type == null ? "logs" : type;
        // The host lookup runs only when no node attribute is given.
        data.node = node == null ? hostName() : node;
        data.service = service == null ? "NameMissing" : service;
        data.flush = flush;
        data.level = level == null ? Level.ALL : level;
        // The appender's name is the key under which its manager is obtained.
        ElasticManager manager = ElasticManager.getElasticManager(name, data);
        return new ElasticAppender(name, filter, ignoreExceptions, manager, sync);
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // An unresolvable local host name falls back to "localhost" instead of failing the
            // appender's creation.
            return "localhost";
        }
    }
}
