package net.zalritec.utility.log4j2_elastic;

import java.nio.file.Files;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.search.SearchHit;

/**
 * A real Elasticsearch node in the test JVM, on a fresh data folder, with its transport on
 * 127.0.0.1:9350 (the test configurations point there) and no HTTP.
 */
class TestNode {

    static final String CLUSTER = "log4j2-elastic-test";

    static Client client;

    static void start() throws Exception {
        client = NodeBuilder.nodeBuilder().settings(ImmutableSettings.settingsBuilder()
                .put("cluster.name", CLUSTER)
                .put("path.home", Files.createTempDirectory("log4j2-elastic-test").toString())
                .put("network.host", "127.0.0.1")
                .put("transport.tcp.port", 9350)
                .put("http.enabled", false)
                .put("discovery.zen.ping.multicast.enabled", false)
                .put("index.number_of_replicas", 0)).node().client();
        client.admin().cluster().prepareHealth().setWaitForGreenStatus().get();
    }

    /** The documents of the indices, once at least count are there (10 s at most). */
    static SearchHit[] await(String indices, int count) throws Exception {
        SearchHit[] hits = new SearchHit[0];
        for (int i = 0; i < 100 && hits.length < count; i++) {
            if (i > 0)
                Thread.sleep(100);
            try {
                client.admin().indices().prepareRefresh(indices).get();
                SearchResponse resp = client.prepareSearch(indices).setSize(100).get();
                hits = resp.getHits().getHits();
            } catch (ElasticsearchException e) {
                // not created yet, or its shards not started yet
            }
        }
        return hits;
    }
}
