/*
 * Stand-in for Elasticsearch 1.7.6's JvmInfo, not part of log4j2-elastic. The real class asks the
 * JVM for its boot class path while it initialises, which Java 9 and later refuse, so no client or
 * node of Elasticsearch 1.x starts on Java 17. This one holds only the members that Elasticsearch
 * calls while a node or a transport client runs, each read from the running JVM. It goes ahead of
 * the Elasticsearch jar on the classpath of the tests, the local server and the example, and never
 * into the product's jar.
 */
package org.elasticsearch.monitor.jvm;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import org.elasticsearch.common.unit.ByteSizeValue;

public class JvmInfo {

    private static final JvmInfo INSTANCE = new JvmInfo();

    public static JvmInfo jvmInfo() {
        return INSTANCE;
    }

    private final long pid;
    private final String vmName = ManagementFactory.getRuntimeMXBean().getVmName();
    private final Mem mem = new Mem();

    private JvmInfo() {
        // The runtime name is "pid@host".
        String name = ManagementFactory.getRuntimeMXBean().getName();
        long id;
        try {
            id = Long.parseLong(name.substring(0, name.indexOf('@')));
        } catch (RuntimeException e) {
            id = -1;
        }
        pid = id;
    }

    public long pid() {
        return pid;
    }

    /** The digits of the first three parts of java.version: 1.7.0_80 gives 170. */
    public int versionAsInteger() {
        String[] parts = System.getProperty("java.version").split("[._-]");
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < Math.min(3, parts.length); i++)
            digits.append(parts[i].replaceAll("\\D", ""));
        return Integer.parseInt(digits.toString());
    }

    /** The update after "_" (1.7.0_80 gives 80), or the third part (17.0.15 gives 15). */
    public int versionUpdatePack() {
        String version = System.getProperty("java.version");
        String[] parts = version.split("\\.");
        String update = version.contains("_") ? version.substring(version.indexOf('_') + 1)
                : parts.length > 2 ? parts[2] : "0";
        return Integer.parseInt(update.replaceAll("\\D.*", ""));
    }

    public String vmName() {
        return vmName;
    }

    public Mem mem() {
        return mem;
    }

    public Mem getMem() {
        return mem;
    }

    public static class Mem {
        private final MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();

        public ByteSizeValue heapMax() {
            return new ByteSizeValue(Math.max(0, heap.getMax()));
        }

        public ByteSizeValue getHeapMax() {
            return heapMax();
        }

        public ByteSizeValue getHeapInit() {
            return new ByteSizeValue(Math.max(0, heap.getInit()));
        }

        /** Java's limit for direct buffers defaults to the maximum heap size. */
        public ByteSizeValue directMemoryMax() {
            String set = null;
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
                if (arg.startsWith("-XX:MaxDirectMemorySize="))
                    set = arg.substring("-XX:MaxDirectMemorySize=".length());
            return set == null ? heapMax() : ByteSizeValue.parseBytesSizeValue(set);
        }
    }
}
