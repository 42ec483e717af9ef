/*
 * Starts an Elasticsearch node inside the test JVM with Netty4 HTTP and single-node discovery,
 * under a fresh home directory. launch builds it, starts it and installs a template matching every
 * index. Callers read httpPort to reach it and close the node when done.
 */
package org.cyrovan.framework.es;

import java.io.File;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.SocketUtils;

/**
 * Test helper: a real Elasticsearch 6.8 node in this JVM, on 127.0.0.1 and a free HTTP port, whose
 * indices have one shard and no replica.
 */
class EmbeddedElasticsearch extends Node {

    /**
     * Read back from the settings; it falls back to 0 only when http.port is absent, and launch
     * always sets it.
     */
    final int httpPort;

    private EmbeddedElasticsearch(Settings settings) {
        // Netty4Plugin is loaded so the netty4 transport and http types named in launch exist.
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Collections.singletonList(Netty4Plugin.class), true);
        httpPort = settings.getAsInt("http.port", 0);
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
    }

    static EmbeddedElasticsearch launch() throws Exception {
        // Stops Elasticsearch's Netty from setting the available-processors count, which throws if
        // another Netty user in the JVM already set it.
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        // Wipes the data of any earlier run so each launch starts with no indices.
        FileSystemUtils.deleteRecursively(new File("target/elasticsearch"));
        EmbeddedElasticsearch node = new EmbeddedElasticsearch(Settings.builder()
                .put("path.home", "target/elasticsearch")
                .put("network.host", "127.0.0.1")
                .put("http.port", SocketUtils.findAvailableTcpPort())
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build());
        node.start();
        // The template matches "*", so every index created later has one shard and no replica; a
        // replica could never be assigned on a single node.
        node.client().admin().indices().preparePutTemplate("one-shard")
                .setPatterns(Collections.singletonList("*"))
                .setSettings(Settings.builder().put("index.number_of_shards", 1).put("index.number_of_replicas", 0))
                .get();
        return node;
    }
}
