/*
 * Keeps this process's log levels and appender settings in step with documents in the
 * Elasticsearch index "logconfig". Appenders and filters register into maps under unique names.
 * The first appender registered with syncSource supplies the cluster, node, service and addresses,
 * and starts a daemon thread. That thread runs checkit once at start and then again after each
 * refresh interval. Each run opens a transport client, ensures the index and types exist, reads
 * the stored documents for this node and service, writes documents for anything not yet stored,
 * and applies the stored values to the live loggers, filters and appenders.
 */
package net.zalritec.utility.log4j2_elastic;

import com.google.gson.Gson;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;
import org.apache.logging.log4j.core.selector.ContextSelector;
import org.apache.logging.log4j.spi.LoggerContextFactory;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequestBuilder;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.exists.types.TypesExistsRequestBuilder;
import org.elasticsearch.action.admin.indices.exists.types.TypesExistsResponse;
import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class ElasticSync {

	/*
	 * configuration interface
	 */

	static Map<String, ElasticAppender> mapAppender = new ConcurrentHashMap<String, ElasticAppender>();

	/**
	 * Stores the appender under its name, or under the name with "_1", "_2" and so on when that
	 * name is taken, so a second appender named "es" becomes "es_1". That key is the document name
	 * checkit looks up. Only an appender registered with syncSource true can trigger init.
	 */
	static synchronized void register(ElasticAppender appender, boolean syncSource) {
		if (syncSource) {
			init(appender);
		}
		String name = appender.getName();
		int id = 0;
		while (mapAppender.containsKey(name)) {
			++id;
			name = appender.getName() + "_" + id;
		}
		mapAppender.put(name, appender);
	}

	/**
	 * Registered filters keyed by unique name, using the same suffix scheme as appenders.
	 */
	static Map<String, ElasticFilter> mapFilter = new ConcurrentHashMap<String, ElasticFilter>();

	/**
	 * Registering a filter never calls init, so filter levels sync only once some appender has
	 * registered with syncSource.
	 */
	static synchronized void register(ElasticFilter filter) {
		String name = filter.getName();
		int id = 0;
		while (mapFilter.containsKey(name)) {
			++id;
			name = filter.getName() + "_" + id;
		}
		mapFilter.put(name, filter);
	}

	/**
	 * Set on the first init call and never cleared, so at most one CheckThread starts; register
	 * calls init while holding the class lock.
	 */
	static boolean initDone = false;

	/**
	 * Copies the connection settings from the first syncing appender's manager; later appenders
	 * with other settings are ignored.
	 */
	static void init(ElasticAppender appender) {
		if (initDone) {
			return;
		}
		initDone = true;
		service = appender.getElasticManager().getService();
		node = appender.getElasticManager().getNode();
		cluster = appender.getElasticManager().getCluster();
		uri.addAll(appender.getElasticManager().getUri());
		// The constructor starts the thread itself, so no reference needs to be kept.
		new CheckThread();
	}

	/*
	 * internal implementation ===============================================
	 */

	private static String service = null;
	private static String node = null;

	/**
	 * Sent as "cluster.name"; with ignore_cluster_name false the cluster must carry this name.
	 */
	private static String cluster = null;
	/**
	 * Only the host and port of each URI are used, each becoming one transport address.
	 */
	private static List<URI> uri = new LinkedList<URI>();

	/**
	 * Reassigned at the start of CheckThread.run.
	 */
	private static Logger logger = LogManager.getLogger();
	private static Gson gson = new Gson();

	/**
	 * Steps run in order: connect, ensure the schema, read the config, then apply it. An
	 * ElasticCheckException or RuntimeException anywhere ends the cycle early and leaves refresh
	 * unchanged, and the client is closed in every case.
	 */
	private static void checkit() {
		logger.trace("check now configuration");
		TransportClient client = getTransportClient();
		try {
			checkConnection(client);
			checkDbSetup(client);
			DAO_Config config = readConfig(client);
			logger.trace("config ready");
			// Live loggers can be listed only through Log4j core's context selector; with any
			// other factory, loggers are not synced but filters and appenders still are.
			LoggerContextFactory factory = LogManager.getFactory();
			if (factory instanceof Log4jContextFactory) {
				ContextSelector selector = ((Log4jContextFactory) factory).getSelector();
				for (LoggerContext ctx : selector.getLoggerContexts()) {
					for (Logger act : ctx.getLoggers()) {
						if (act instanceof org.apache.logging.log4j.core.Logger) {
							org.apache.logging.log4j.core.Logger logit = (org.apache.logging.log4j.core.Logger) act;
							DAO_Logger stored = config.logMap.get(logit.getName());
							// An unknown logger gets the default level now, and a document with
							// level "Default" is written, so later changes to defaultLevel reach
							// it too.
							if (stored == null) {
								logit.setLevel(Level.toLevel(config.main.defaultLevel));
								DAO_Logger lg = new DAO_Logger(node, service, act.getName(), "Default");
								new IndexRequestBuilder(client).setIndex(LOGCONFIG).setType(LOGTYPE_LOGGER).setId(lg.getId())
										.setSource(gson.toJson(lg)).get();
							} else {
								String actLevel = stored.level;
								// For example, a stored "Default" with defaultLevel "ERROR" sets
								// ERROR; the level is set only when the names differ.
								if (actLevel.equals("Default")) {
									actLevel = config.main.defaultLevel;
								}
								if (!act.getLevel().name().equals(actLevel)) {
									logit.setLevel(Level.toLevel(actLevel));
								}
							}
						}
					}
				}
			}
			for (Map.Entry<String, ElasticFilter> act : mapFilter.entrySet()) {
				DAO_Filter st = config.filterMap.get(act.getKey());
				// A new filter document is built from the filter's current level, so the
				// comparison below finds no change.
				if (st == null) {
					st = new DAO_Filter(node, service, act.getKey(), act.getValue());
					st.write(client);
				}
				if (!st.level.equals(act.getValue().getLevel().name())) {
					act.getValue().setLevel(Level.getLevel(st.level));
				}
			}
			// Each stored appender field is applied on its own and only when it differs; rotate
			// must be the name of a RotateIndexType constant for valueOf.
			for (Map.Entry<String, ElasticAppender> act : mapAppender.entrySet()) {
				DAO_Appender st = config.appMap.get(act.getKey());
				if (st == null) {
					st = new DAO_Appender(node, service, act.getKey(), act.getValue());
					st.write(client);
				}
				if (!st.level.equals(act.getValue().getElasticManager().getLevel().name())) {
					act.getValue().getElasticManager().setLevel(Level.getLevel(st.level));
				}
				if (!st.index.equals(act.getValue().getElasticManager().getIndex())) {
					act.getValue().getElasticManager().setIndex(st.index);
				}
				if (!st.type.equals(act.getValue().getElasticManager().getType())) {
					act.getValue().getElasticManager().setType(st.type);
				}
				if (st.flush != act.getValue().getElasticManager().getFlush()) {
					act.getValue().getElasticManager().setFlush(st.flush);
				}
				if (!st.rotate.equals(act.getValue().getElasticManager().getRotateIndexParam().name())) {
					act.getValue().getElasticManager().setRotateIndexParam(RotateIndexType.valueOf(st.rotate));
				}
			}
			// Converts stored seconds to milliseconds; the created default of 60 gives 60000,
			// replacing the initial 30000.
			refresh = 1000L * config.main.refresh;
		} catch (ElasticCheckException | RuntimeException ex) {
			ex.printStackTrace();
		} finally {
			client.close();
		}
	}

	/**
	 * Sniffing is off, so only the listed addresses are used; a new client is built and closed in
	 * every cycle.
	 */
	private static TransportClient getTransportClient() {
		Settings settings = ImmutableSettings.settingsBuilder()
				.put("cluster.name", cluster)
				.put("network.server", false)
				.put("node.client", true)
				.put("client.transport.sniff", false)
				.put("client.transport.ping_timeout", "30s")
				.put("client.transport.ignore_cluster_name", false)
				.put("client.transport.nodes_sampler_interval", "30s")
				.build();
		TransportClient client = new TransportClient(settings, false);
		for (URI act : uri) {
			client.addTransportAddress(new InetSocketTransportAddress(act.getHost(), act.getPort()));
		}
		return client;
	}

	/**
	 * Creates the index when it is missing, and aborts the cycle if creation is not acknowledged.
	 */
	private static void checkDbSetup(TransportClient client) throws ElasticCheckException {
		IndicesExistsResponse indexExists = new IndicesExistsRequestBuilder(client.admin().indices(), LOGCONFIG).get();
		if (!indexExists.isExists()) {
			logger.info("Index not existing create index");
			CreateIndexResponse created = new CreateIndexRequestBuilder(client.admin().indices(), LOGCONFIG).get();
			if (!created.isAcknowledged()) {
				logger.error("Failure creating index");
				throw new ElasticCheckException();
			}
		}
		TypesExistsResponse typesExist = new TypesExistsRequestBuilder(client.admin().indices(), LOGCONFIG)
				.setTypes(LOGTYPE_MAIN, LOGTYPE_LOGGER, LOGTYPE_FILTER, LOGTYPE_APPENDER).get();
		// Writes one placeholder per type with node and service "dummy", so the four types exist;
		// the match queries on node and service skip them.
		if (!typesExist.isExists()) {
			logger.info("Type missing");
			new DAO_Logger().write(client);
			new DAO_Filter().write(client);
			new DAO_Appender().write(client);
			new DAO_MainConfig().write(client);
		}
	}

	/**
	 * One node and service's configuration: the main document plus maps keyed by stored name, the
	 * same keys used by the register maps.
	 */
	private static class DAO_Config {
		DAO_MainConfig main;
		Map<String, DAO_Logger> logMap = new HashMap<String, DAO_Logger>();
		Map<String, DAO_Appender> appMap = new HashMap<String, DAO_Appender>();
		Map<String, DAO_Filter> filterMap = new HashMap<String, DAO_Filter>();
	}

	/**
	 * The main document id is node-service, e.g. "web1-shop". When it is absent, one with default
	 * level WARN is written.
	 */
	private static DAO_Config readConfig(TransportClient client) {
		DAO_Config ret = new DAO_Config();
		GetResponse resp = new GetRequestBuilder(client)
				.setIndex(LOGCONFIG).setType(LOGTYPE_MAIN).setId(node+"-"+service).get();
		if (!resp.isExists()) {
			ret.main = new DAO_MainConfig(node, service, Level.WARN.name());
			ret.main.write(client);
		} else {
			ret.main = gson.fromJson(resp.getSourceAsString(), DAO_MainConfig.class);
		}
		for (SearchHit act : search(client, node, service, LOGTYPE_LOGGER).getHits()) {
			DAO_Logger al = gson.fromJson(act.getSourceAsString(), DAO_Logger.class);
			// A later hit with the same name replaces an earlier one in the map.
			if (node.equals(al.node) && service.equals(al.service))
				ret.logMap.put(al.name, al);
		}
		for (SearchHit act : search(client, node, service, LOGTYPE_APPENDER).getHits()) {
			DAO_Appender al = gson.fromJson(act.getSourceAsString(), DAO_Appender.class);
			if (node.equals(al.node) && service.equals(al.service))
				ret.appMap.put(al.name, al);
		}
		for (SearchHit act : search(client, node, service, LOGTYPE_FILTER).getHits()) {
			DAO_Filter al = gson.fromJson(act.getSourceAsString(), DAO_Filter.class);
			if (node.equals(al.node) && service.equals(al.service))
				ret.filterMap.put(al.name, al);
		}
		return ret;
	}

	private static SearchHits search(TransportClient client, String node, String service, String type) {
		// Reads at most 5000 entries of each type. The match queries also find nodes and services
		// that share a word with these, so readConfig keeps only the exact ones.
		return new SearchRequestBuilder(client)
				.setIndices(LOGCONFIG).setTypes(type).setSize(5000)
				.setQuery(QueryBuilders.boolQuery()
						.must(QueryBuilders.matchQuery("node", node))
						.must(QueryBuilders.matchQuery("service", service)))
				.get().getHits();
	}

	/**
	 * With no connected node, the exception makes checkit skip this cycle.
	 */
	private static void checkConnection(TransportClient client) throws ElasticCheckException {
		if (client.connectedNodes().isEmpty()) {
			logger.error("unable to connect to Elasticsearch cluster");
			throw new ElasticCheckException();
		}
	}

	/**
	 * Carries no message; it only marks that the current cycle must stop.
	 */
	private static class ElasticCheckException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Milliseconds between checks; volatile because checkit writes it and the wait loop reads it.
	 */
	private static volatile long refresh = 30000L;
	private static final String LOGCONFIG = "logconfig";
	private static final String LOGTYPE_MAIN = "main";
	private static final String LOGTYPE_LOGGER = "logger";
	private static final String LOGTYPE_APPENDER = "appender";
	private static final String LOGTYPE_FILTER = "filter";

	/**
	 * Daemon, so it never keeps the JVM alive. It runs the first check at maximum priority, then
	 * drops to normal.
	 */
	private static class CheckThread extends Thread {
		CheckThread() {
			setPriority(Thread.MAX_PRIORITY);
			setName("ElasticSync");
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			logger = LogManager.getLogger();
			checkit();
			setPriority(Thread.NORM_PRIORITY);
			while (true) {
				long lastTime = System.currentTimeMillis();
				// Sleeps in 10 s steps until refresh has passed, so the wait rounds up, e.g.
				// refresh 15000 waits about 20 s. An interrupt is printed and the wait continues.
				while (System.currentTimeMillis() < lastTime + refresh) {
					try {
						sleep(10000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				checkit();
			}
		}
	}

	/**
	 * Looks up a system property, then an environment variable of the same name, then falls back
	 * to def.
	 */
	private static String getProp(String name, String def) {
		String str = System.getProperty(name);
		if (str != null) {
			return str;
		}
		str = System.getenv(name);
		if (str != null) {
			return str;
		}
		return def;
	}

	/*
	 * DATA ACCESS OBJECTS FOR TYPES IN DATABASE =====================
	 */

	private static abstract class DAO {
		/**
		 * Serializes the concrete subclass with Gson; indexing under an existing id replaces that
		 * document.
		 */
		void write(TransportClient client) {
			new IndexRequestBuilder(client).setIndex(LOGCONFIG).setType(getType()).setId(getId()).setSource(gson.toJson(this)).get();
		}

		protected abstract String getId();
		protected abstract String getType();
	}

	private static class DAO_Logger extends DAO {
		String node, service, name, level;

		@Override
		protected String getType() {
			return LOGTYPE_LOGGER;
		}

		/**
		 * Placeholder used only to create the type in checkDbSetup.
		 */
		private DAO_Logger() {
			node = "dummy";
			service = "dummy";
			name = "dummy";
			level = Level.ALL.name();
		}

		private DAO_Logger(String node, String service, String name, String level) {
			super();
			this.node = node;
			this.service = service;
			this.name = name;
			this.level = level;
		}

		@Override
		protected String getId() {
			// Id is node-service-name, e.g. "web1-shop-root", so each logger has one document per
			// node and service.
			return node+"-"+service+"-"+name;
		}
	}

	private static class DAO_Filter extends DAO {
		String node, service, name, level;

		@Override
		protected String getType() {
			return LOGTYPE_FILTER;
		}

		private DAO_Filter() {
			node = "dummy";
			service = "dummy";
			name = "dummy";
			level = Level.ALL.name();
		}

		private DAO_Filter(String node, String service, String name, String level) {
			super();
			this.node = node;
			this.service = service;
			this.name = name;
			this.level = level;
		}

		/**
		 * Takes the filter's current level as the stored one.
		 */
		private DAO_Filter(String node, String service, String name, ElasticFilter filter) {
			super();
			this.node = node;
			this.service = service;
			this.name = name;
			level = filter.getLevel().name();
		}

		@Override
		protected String getId() {
			return node+"-"+service+"-"+name;
		}
	}

	private static class DAO_Appender extends DAO {
		String node, service, name, level;
		int flush;
		String index, type, rotate;

		@Override
		protected String getType() {
			return LOGTYPE_APPENDER;
		}

		/**
		 * Placeholder values for creating the type: index "logstash", type "logs", flush 30 and
		 * rotate "NO".
		 */
		private DAO_Appender() {
			node = "dummy";
			service = "dummy";
			name = "dummy";
			level = Level.ALL.name();
			index = "logstash";
			type = "logs";
			flush = 30;
			rotate = "NO";
		}

		/**
		 * Snapshots the manager's current settings, so a new document matches the live appender.
		 */
		private DAO_Appender(String node, String service, String name, ElasticAppender appender) {
			super();
			this.node = node;
			this.service = service;
			this.name = name;
			level = appender.getElasticManager().getLevel().name();
			index = appender.getElasticManager().getIndex();
			type =  appender.getElasticManager().getType();
			flush = appender.getElasticManager().getFlush();
			rotate = appender.getElasticManager().getRotateIndexParam().name();
		}

		@Override
		protected String getId() {
			return node+"-"+service+"-"+name;
		}
	}

	private static class DAO_MainConfig extends DAO {
		String node, service;
		String defaultLevel;

		@Override
		protected String getType() {
			return LOGTYPE_MAIN;
		}

		DAO_MainConfig() {
			node = "dummy";
			service = "dummy";
			defaultLevel = Level.ALL.name();
		}

		private DAO_MainConfig(String node, String service, String defaultLevel) {
			super();
			this.node = node;
			this.service = service;
			this.defaultLevel = defaultLevel;
		}

		/**
		 * Seconds between checks, read by checkit; the value is 60 in documents created here.
		 */
		int refresh = 60;

		@Override
		protected String getId() {
			// Matches the id readConfig fetches, so exactly one main document exists per node and
			// service.
			return node+"-"+service;
		}
	}
}
