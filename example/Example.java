import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.MapMessage;

/** Logs a few events through the log4j2.xml beside it, which ships them to Elasticsearch. */
public class Example {

    private static final Logger LOG = LogManager.getLogger(Example.class);

    public static void main(String[] args) throws InterruptedException {
        LOG.debug("debug: below the appender's level, not stored");
        LOG.info("info: program started");
        LOG.warn("warn: disk {} percent full", 91);
        Map<String, String> order = new HashMap<>();
        order.put("order", "4711");
        order.put("state", "shipped");
        LOG.error(new MapMessage(order));
        LOG.error("error: order failed", new IllegalStateException("no stock"));
        // With sync on, ElasticSync records this program's loggers, filter and appender in the
        // logconfig index on its first pass, a second or two after start: give it that time.
        Thread.sleep(5000);
    }
}
