/*
 * Log4j2 filter plugin that accepts events at or above a configured severity and denies the rest.
 * It compares Log4j integer levels, where a smaller number means more severe. Each constructed
 * filter registers itself with ElasticSync, and setLevel can change its level later. All four
 * filter overloads apply the same test.
 */
package net.zalritec.utility.log4j2_elastic;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

@Plugin(name = "ElasticFilter", category = "Core", elementType = "filter", printObject = true)
public class ElasticFilter extends AbstractFilter {

    private static final long serialVersionUID = 2437258526483932784L;

    private volatile Level level;

    /**
     * Numeric form of level that every filter overload compares against; the constructor and
     * setLevel keep it in step with level.
     */
    private volatile int intLevel;

    private String name = null;

    public ElasticFilter(String name, Level level) {
        this.level = level;
        this.name = name;
        // A null level maps to ALL, but the filter methods also check level for null, so such a
        // filter accepts everything.
        this.intLevel = level == null ? Level.ALL.intLevel()
                : level.intLevel();

        // Registration runs inside the constructor, so ElasticSync receives the instance before
        // the caller does, including instances built by createFilter.
        ElasticSync.register(this);
    }

    public String getName() {
        return name;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
        this.intLevel = level == null ? Level.ALL.intLevel()
                : level.intLevel();
    }

    @Override
    public Filter.Result filter(LogEvent event) {
        // Denies events less severe than the threshold: with WARN (300), an INFO event (400) gives
        // 300 < 400 and is denied, while ERROR (200) is accepted.
        if (this.level != null && intLevel < event.getLevel().intLevel())
            return Filter.Result.DENY;
        return Filter.Result.ACCEPT;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, Object msg,
            Throwable t) {
        // Same severity test, applied to the level argument rather than to an event.
        if (this.level != null && intLevel < level.intLevel())
            return Filter.Result.DENY;
        return Filter.Result.ACCEPT;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker,
            String msg, Object... params) {
        if (this.level != null && intLevel < level.intLevel())
            return Filter.Result.DENY;
        return Filter.Result.ACCEPT;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, Message msg,
            Throwable t) {
        if (this.level != null && intLevel < level.intLevel())
            return Filter.Result.DENY;
        return Filter.Result.ACCEPT;
    }

    @PluginFactory
    public static ElasticFilter createFilter(
            @PluginAttribute("name") String name,
            @PluginAttribute("level") Level level) {
        // Attributes missing from the configuration arrive as null, and these defaults ensure a
        // factory-built filter always has a name and a non-null level, WARN unless configured.
        if (name == null)
            name = "NameMissing";
        if (level == null)
            level = Level.WARN;
        return new ElasticFilter(name, level);
    }


}
