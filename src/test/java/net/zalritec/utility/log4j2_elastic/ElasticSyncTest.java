package net.zalritec.utility.log4j2_elastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.elasticsearch.search.SearchHit;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ElasticSync, started by the sync appender of sync.xml against a real node, with a logger level,
 * a filter level and an appender index stored in logconfig before its first pass.
 */
public class ElasticSyncTest {

    static ElasticAppender stored;

    @BeforeClass
    public static void start() throws Exception {
        TestNode.start();
        store("logger", "app", "{\"level\":\"INFO\"");
        store("filter", "f", "{\"level\":\"WARN\"");
        storeAppender("NO");
        // Another node whose name shares words with sync-node, with the name of an appender here.
        TestNode.client.prepareIndex("logconfig", "appender", "sync-node-2-sync-service-fresh")
                .setSource("{\"node\":\"sync-node-2\",\"service\":\"sync-service\",\"name\":\"fresh\","
                        + "\"level\":\"ALL\",\"index\":\"foreign\",\"type\":\"logs\",\"flush\":30,\"rotate\":\"NO\"}")
                .get();
        TestNode.client.admin().indices().prepareRefresh("logconfig").get();

        System.setProperty("log4j.configurationFile", "sync.xml");
        LogManager.getLogger("app");
        LogManager.getLogger("other");
        stored = (ElasticAppender) ((LoggerContext) LogManager.getContext(false))
                .getConfiguration().getAppender("stored");
        // The first pass is over once it has published the appender "fresh", which comes last.
        for (int i = 0; i < 200 && !(entry("appender", "-fresh") != null
                && "stored-index".equals(stored.getElasticManager().getIndex())); i++)
            Thread.sleep(100);
    }

    private static void store(String type, String name, String fields) {
        TestNode.client.prepareIndex("logconfig", type, "sync-node-sync-service-" + name)
                .setSource(fields + ",\"node\":\"sync-node\",\"service\":\"sync-service\",\"name\":\""
                        + name + "\"}").get();
    }

    private static void storeAppender(String rotate) {
        store("appender", "stored", "{\"level\":\"ALL\",\"index\":\"stored-index\",\"type\":\"logs\","
                + "\"flush\":30,\"rotate\":\"" + rotate + "\"");
    }

    private static Map<String, Object> entry(String type, String name) {
        return TestNode.client.prepareGet("logconfig", type, "sync-node-sync-service" + name)
                .get().getSource();
    }

    @Test
    public void publishesWhatIsNotStoredYet() {
        Map<String, Object> main = entry("main", "");
        assertEquals("WARN", main.get("defaultLevel"));
        assertEquals(60, main.get("refresh"));
        assertEquals("Default", entry("logger", "-other").get("level"));
        // The second filter named f is registered, and stored, as f_1.
        assertEquals("ERROR", entry("filter", "-f_1").get("level"));
        Map<String, Object> fresh = entry("appender", "-fresh");
        assertEquals("INFO", fresh.get("level"));
        assertEquals("fresh", fresh.get("index"));
        assertEquals("events", fresh.get("type"));
        assertEquals(45, fresh.get("flush"));
        assertEquals("HOUR", fresh.get("rotate"));
        // Stored entries are not overwritten.
        assertEquals("WARN", entry("filter", "-f").get("level"));
        assertEquals("stored-index", entry("appender", "-stored").get("index"));
        // The other node's entry for fresh is neither applied nor taken for this node's.
        assertEquals("fresh", ((ElasticAppender) ((LoggerContext) LogManager.getContext(false))
                .getConfiguration().getAppender("fresh")).getElasticManager().getIndex());
    }

    /** A stored rotate that is no RotateIndexType ends the pass, not the sync thread. */
    @Test
    public void passWithABadStoredValueReturns() throws Exception {
        storeAppender("WEEK");
        TestNode.client.admin().indices().prepareRefresh("logconfig").get();
        Method checkit = ElasticSync.class.getDeclaredMethod("checkit");
        checkit.setAccessible(true);
        try {
            checkit.invoke(null);
        } finally {
            storeAppender("NO");
        }
    }

    @Test
    public void appliesStoredValues() throws Exception {
        Logger app = LogManager.getLogger("app");
        assertEquals(Level.INFO, app.getLevel());
        assertEquals(Level.WARN, ((ElasticFilter) stored.getFilter()).getLevel());
        // Loggers with no entry take the main default level.
        assertEquals(Level.WARN, LogManager.getLogger("other").getLevel());

        app.debug("below the stored logger level");
        app.info("below the stored filter level");
        app.warn("into the stored index");
        Thread.sleep(500);
        SearchHit[] hits = TestNode.await("stored-index", 1);
        assertEquals(1, hits.length);
        assertEquals("into the stored index", hits[0].getSource().get("message"));
        assertFalse(TestNode.client.admin().indices().prepareExists("configured").get().isExists());
    }
}
