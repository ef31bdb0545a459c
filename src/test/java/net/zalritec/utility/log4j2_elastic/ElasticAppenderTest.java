/*
 * Checks the appenders and filter that log4j builds from appender.xml against TestNode's in-JVM
 * node. Each test logs through its own logger names and reads the resulting documents back from
 * the index of the same name through TestNode.await. All tests share one node and one log4j
 * context, which the class setup prepares before any logger is asked for.
 */
package net.zalritec.utility.log4j2_elastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.message.MapMessage;
import org.elasticsearch.search.SearchHit;
import org.junit.BeforeClass;
import org.junit.Test;

/** The appender and the filter, as log4j builds them from appender.xml, against a real node. */
public class ElasticAppenderTest {

    @BeforeClass
    public static void start() throws Exception {
        // Index names must follow UTC whatever the local zone is.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        TestNode.start();
        // This is set before the first getLogger, since log4j reads the property when it builds
        // its first context.
        System.setProperty("log4j.configurationFile", "appender.xml");
    }

    @Test
    public void storesEventsWithTheirFields() throws Exception {
        Logger log = LogManager.getLogger("fields");
        log.info("hello {}", "world");
        log.error(new MapMessage(Collections.singletonMap("order", "4711")));
        log.warn("failed", new IllegalStateException("no stock"));

        // await polls for up to ten seconds, so the three events need not be flushed at once.
        SearchHit[] hits = TestNode.await("fields", 3);
        assertEquals(3, hits.length);
        Map<String, Object> plain = null, map = null, thrown = null;
        for (SearchHit hit : hits) {
            Map<String, Object> doc = hit.getSource();
            assertEquals("fields", doc.get("logger"));
            assertEquals(Thread.currentThread().getName(), doc.get("thread"));
            assertEquals("test-node", doc.get("host"));
            assertEquals("test-service", doc.get("@source"));
            assertNotNull(doc.get("@timestamp"));
            // Anything neither INFO nor ERROR lands in thrown, which is why its level is checked
            // as WARN below.
            if ("INFO".equals(doc.get("level")))
                plain = doc;
            else if ("ERROR".equals(doc.get("level")))
                map = doc;
            else
                thrown = doc;
        }
        assertEquals("hello world", plain.get("message"));
        assertEquals("4711", map.get("order"));
        // A MapMessage is stored as its own fields, with no message field.
        assertFalse(map.containsKey("message"));
        assertEquals("WARN", thrown.get("level"));
        assertEquals("java.lang.IllegalStateException: no stock", thrown.get("throw"));
    }

    @Test
    public void dropsEventsBelowTheAppendersLevel() throws Exception {
        assertOnlyWarnIsStored("levels");
    }

    @Test
    public void filterWithoutAttributesDeniesBelowWarn() throws Exception {
        assertOnlyWarnIsStored("filtered");
    }

    /** Logs INFO, then WARN through the logger name; only WARN may reach the index name. */
    private static void assertOnlyWarnIsStored(String name) throws Exception {
        Logger log = LogManager.getLogger(name);
        log.info("below WARN");
        log.warn("at WARN");
        // await returns at the first hit, so this pause gives a wrongly stored INFO time to arrive
        // and be counted.
        Thread.sleep(500);
        SearchHit[] hits = TestNode.await(name, 1);
        assertEquals(1, hits.length);
        assertEquals("at WARN", hits[0].getSource().get("message"));
    }

    @Test
    public void rotatesIndexByDayAndHourOfUtc() throws Exception {
        SimpleDateFormat hour = new SimpleDateFormat("yyyy.MM.dd.HH");
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatting the hour both before and after logging accepts either index if an hour
        // boundary passes in between. substring(0, 10) cuts yyyy.MM.dd.HH down to yyyy.MM.dd.
        String before = hour.format(new Date());
        LogManager.getLogger("day").error("daily");
        LogManager.getLogger("hour").error("hourly");
        String after = hour.format(new Date());

        SearchHit[] hits = TestNode.await("rot-*", 2);
        assertEquals(2, hits.length);
        for (SearchHit hit : hits) {
            String index = hit.getIndex();
            if ("hourly".equals(hit.getSource().get("message")))
                assertTrue(index, Arrays.asList("rot-" + before, "rot-" + after).contains(index));
            else
                assertTrue(index, Arrays.asList("rot-" + before.substring(0, 10),
                        "rot-" + after.substring(0, 10)).contains(index));
        }
    }

    /** As ElasticSync changes a running appender: the change holds from the next event. */
    @Test
    public void indexChangesApplyToTheNextEvent() throws Exception {
        Logger log = LogManager.getLogger("moving");
        ElasticManager manager = ((ElasticAppender) ((LoggerContext) LogManager.getContext(false))
                .getConfiguration().getAppender("moving")).getElasticManager();
        log.error("first");
        // Each change falls between two events, so they land in "before", "after", then "after-"
        // plus the UTC day. The pattern "after-*" matches that last index but not "after".
        manager.setIndex("after");
        log.error("second");
        manager.setRotateIndexParam(RotateIndexType.DAY);
        log.error("third");
        assertEquals("first", TestNode.await("before", 1)[0].getSource().get("message"));
        assertEquals("second", TestNode.await("after", 1)[0].getSource().get("message"));
        assertEquals("third", TestNode.await("after-*", 1)[0].getSource().get("message"));
    }

    @Test
    public void stoppingOneManagerLeavesTheOthersFlushTimerRunning() {
        // Both managers share one FactoryData. Each startup starts a thread named
        // ElasticFlushTimer- followed by the manager's name, which the loop finds among the live
        // threads.
        ElasticManager.FactoryData data = new ElasticManager.FactoryData(0);
        ElasticManager first = ElasticManager.getElasticManager("timer-a", data);
        ElasticManager second = ElasticManager.getElasticManager("timer-b", data);
        first.startup();
        second.startup();
        first.release();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("ElasticFlushTimer-timer-"))
                assertEquals(thread.getName().endsWith("b"), ((ElasticManager.FlushTimer) thread).running);
        // Releasing the second manager stops its timer so it does not outlive the test.
        second.release();
    }

    @Test
    public void goesOnWhenNoNodeIsReachable() throws Exception {
        // The lost appender points at a port with no listener. The test passes only if the call
        // returns without throwing and the test node gets no lost index.
        LogManager.getLogger("lost").error("nobody listens on this appender's port");
        assertFalse(TestNode.client.admin().indices().prepareExists("lost").get().isExists());
    }
}
