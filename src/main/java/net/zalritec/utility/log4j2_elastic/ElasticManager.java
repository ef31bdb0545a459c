/*
 * Writes log4j events to Elasticsearch in batches through the AbstractDatabaseManager hooks.
 * connectAndStart opens a transport client, reused while it stays non-null, and a fresh bulk
 * request; writeInternal turns each event at or above the level into a map document queued under a
 * time-rotated index; commitAndClose sends the bulk and clears it. A daemon FlushTimer started in
 * startupInternal calls flush every flushSeconds, and shutdownInternal stops it and closes the
 * client. The client, bulk request, cached index name and date formats are shared between these
 * calls without locking.
 */
package net.zalritec.utility.log4j2_elastic;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.db.AbstractDatabaseManager;
import org.apache.logging.log4j.message.MapMessage;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class ElasticManager extends AbstractDatabaseManager {

	public String getIndex() {
		return index;
	}

	public RotateIndexType getRotateIndexParam() {
		return rotateIndexParam;
	}

	public String getType() {
		return type;
	}

	/**
	 * Background thread that triggers flush; created in startupInternal and stopped through its
	 * running flag in shutdownInternal.
	 */
	private FlushTimer elasticFlushTimer = null;
	/**
	 * Elastic connection parameter
	 */
	private List<URI> uri;
	private volatile String cluster;
	private volatile String index;
	private volatile RotateIndexType rotateIndexParam;
	private volatile String type;
	/**
	 * ElasticEntry parameter
	 */
	private String service;
	private String node;

	public List<URI> getUri() {
		return uri;
	}

	public String getCluster() {
		return cluster;
	}

	public String getService() {
		return service;
	}

	public String getNode() {
		return node;
	}

	private volatile int flushSeconds;

	/**
	 * Created by connectAndStart and kept across flushes; null before the first successful
	 * connect, after a failed connect and after shutdown.
	 */
	private TransportClient client;

	/**
	 * Appender parameter
	 */
	private String name;

	private Level level;
	private int intLevel;

	public void setLevel(Level level) {
		this.level = level;
		this.intLevel = level == null ? Level.ALL.intLevel() : level.intLevel();
	}

	public Level getLevel() {
		return level;
	}

	protected ElasticManager(String name, List<URI> uri, String cluster,
			String index, RotateIndexType rotateIndexParam, String type,
			String node, String service, int bufferSize, int flushSeconds,
			Level level) {
		super(name, bufferSize);
		this.name = name;
		this.uri = uri;
		this.cluster = cluster;
		this.index = index;
		this.rotateIndexParam = rotateIndexParam;
		this.type = type;
		this.node = node;
		this.service = service;
		this.flushSeconds = flushSeconds;
		setLevel(level);
	}

	/** The constructor's parameters, handed to getManager by ElasticAppender. */
	static class FactoryData extends AbstractFactoryData {
		List<URI> uri;
		String cluster, index, type, node, service;
		RotateIndexType rotate;
		int flush;
		Level level;

		FactoryData(int bufferSize) {
			super(bufferSize);
		}
	}

	/**
	 * getManager keeps one manager per name, so the lambda runs only when none with this name
	 * exists; a later call with the same name gets the existing manager and its data is not
	 * applied.
	 */
	static ElasticManager getElasticManager(String name, FactoryData data) {
		return getManager(name, data, (n, d) -> new ElasticManager(n, d.uri, d.cluster, d.index,
				d.rotate, d.type, d.node, d.service, d.getBufferSize(), d.flush, d.level));
	}

	public void setIndex(String index) {
		this.index = index;
		indexHour = 0L;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRotateIndexParam(RotateIndexType rotateIndexParam) {
		this.rotateIndexParam = rotateIndexParam;
		indexHour = 0L;
	}

	public int getFlush() {
		return this.flushSeconds;
	}

	public void setFlush(int flushSeconds) {
		this.flushSeconds = flushSeconds;
	}

	/**
	 * Waits in 10-second sleeps until flushSeconds have passed, so the real interval rounds up to
	 * a multiple of ten: with flushSeconds 15 it wakes at 10 s (too early), then at 20 s, and
	 * flushes. Clearing running ends the thread within one sleep.
	 */
	class FlushTimer extends Thread {
		FlushTimer() {
			setDaemon(true);
			setName("ElasticFlushTimer-" + name);
			start();
		}

		volatile boolean running = true;

		public void run() {

			while (running) {
				long lastTime = System.currentTimeMillis();
				while (System.currentTimeMillis() < lastTime + 1000L
						* flushSeconds && running) {
					try {
						sleep(10000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (running)
					flush();
			}
		}

	}

	@Override
	protected void startupInternal() throws Exception {
		elasticFlushTimer = new FlushTimer();
	}

	@Override
	protected void shutdownInternal() throws Exception {
		// The timer may still be mid-sleep; on waking it sees running false and exits without a
		// final flush.
		elasticFlushTimer.running = false;
		if (client != null) {
			client.close();
		}
		client = null;
	}

	private BulkRequestBuilder bulkRequest = null;

	@Override
	protected void connectAndStart() {
		LOGGER.debug("Start writing LOGS");

		if (client == null) {

			Settings settings = ImmutableSettings
					.settingsBuilder()
					.put("cluster.name", cluster)
					.put("network.server", false)
					.put("node.client", true)
					.put("client.transport.sniff", false)
					.put("client.transport.ping_timeout", "30s")
					.put("client.transport.ignore_cluster_name", false)
					.put("client.transport.nodes_sampler_interval", "30s")
					.build();
			client = new TransportClient(settings, false);

			// Only host and port of each URI are used; scheme and path play no part.
			for (URI act : uri)
				client.addTransportAddress(new InetSocketTransportAddress(
								act.getHost(), act.getPort()));
			// With no connected node the client is dropped and bulkRequest stays null, so
			// writeInternal discards this batch and the next flush tries a new connection.
			if (client.connectedNodes().isEmpty()) {
				client.close();
				LOGGER.error("unable to connect to Elasticsearch cluster for Writing Records - loose Logs");
				client = null;
				bulkRequest = null;
				return;
			}
		}
		// A non-null bulkRequest means an earlier batch was never committed; it is logged and
		// replaced, so its entries are never sent.
		if (bulkRequest != null)
			LOGGER.error("Duplicate connectAndStart");
		bulkRequest = client.prepareBulk();
	}

	/**
	 * Some classes are not thread safe:
	 */
	private String resolvedIndex = null;
	private volatile long indexHour = 0L;
	private SimpleDateFormat formatHour = new SimpleDateFormat(
			"yyyy.MM.dd.HH");
	private SimpleDateFormat formatDay = new SimpleDateFormat("yyyy.MM.dd");
	private SimpleDateFormat formatElastic = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	@Override
	protected void writeInternal(LogEvent event) {

		if (bulkRequest == null)
			return; // LOST LOG
		// Same severity test as ElasticFilter: events less severe than level are skipped.
		if (level != null && intLevel < event.getLevel().intLevel())
			return;

		// The index name is cached per epoch hour (3600000 ms); setIndex and setRotateIndexParam
		// clear the cache, so their changes apply from the next event.
		if (event.getTimeMillis() / 3600000L != indexHour) {
			// recalculate Index for every hour
			indexHour = event.getTimeMillis() / 3600000L;
			// HOUR and DAY subtract the default zone's offset before formatting in that zone, so
			// the name follows UTC: in a UTC+2 zone an event at 14:30 local time gets an index
			// ending in .12, apart from around offset changes.
			switch (rotateIndexParam) {
			case HOUR:
				long localTime = event.getTimeMillis();
				Date dd = new Date(localTime
						- TimeZone.getDefault().getOffset(localTime));
				resolvedIndex = index + "-" + formatHour.format(dd);
				break;
			case DAY:
				localTime = event.getTimeMillis();
				dd = new Date(localTime
						- TimeZone.getDefault().getOffset(localTime));
				resolvedIndex = index + "-" + formatDay.format(dd);
				break;
			case NO:
				resolvedIndex = index;
				break;
			default:
				break;
			}
		}

		// MapMessage keys go in first, so any that share a name with the fixed fields below, such
		// as level or host, are overwritten; a map key named message is kept.
		Map<String, Object> eve = new HashMap<>();
		if (event.getMessage() instanceof MapMessage) {
			eve.putAll(((MapMessage) event.getMessage()).getData());
		} else {
			eve.put("message", event.getMessage().getFormattedMessage());
		}
		eve.put("@source", service);
		eve.put("host", node);
		eve.put("@version", 1);
		// Formatted in the default zone with its numeric offset, for example +0200, unlike the
		// UTC-based index name.
		eve.put("@timestamp", formatElastic.format(new Date(event
				.getTimeMillis())));
		eve.put("level", event.getLevel().toString());
		eve.put("logger", event.getLoggerName());
		eve.put("loggerFQDN", event.getLoggerFqcn());
		if (event.getMarker() != null) {
			eve.put("marker", event.getMarker().toString());
		}
		eve.put("thread", event.getThreadName());
		if (event.getSource() != null) {
			eve.put("stack", event.getSource().toString());
		}
		if (event.getThrown() != null) {
			eve.put("throw", event.getThrown().toString());
		}
		eve.put("context", event.getContextMap());

		// The document is only queued here; nothing reaches the cluster until commitAndClose.
		bulkRequest.add(
				client.prepareIndex(resolvedIndex, type).setSource(eve));

	}

	@Override
	protected void commitAndClose() {
		if (bulkRequest == null)
			return;
		LOGGER.debug("Closed writing");
		// execute() returns without waiting for the response; clearing bulkRequest then drops
		// writes until the next connectAndStart.
		bulkRequest.execute();
		bulkRequest = null;
	}

}
