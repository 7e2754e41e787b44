/*
 * Runs an embedded Elasticsearch node in the foreground. main builds the settings, starts the
 * node, and creates each missing index from its JSON file through the node's own client. It then
 * parks the main thread so the process stays up until a shutdown hook closes the node.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Elasticsearch 6.8 node (OSS, Netty4) on 127.0.0.1:9200/9300 for local runs; arguments: path.home, and a folder of the
 * program's indexes (&lt;index&gt;.json: its mappings), each created when absent.
 */
public class EsNode extends Node {
    EsNode(Settings s) {
        // Builds the node's environment from s and loads Netty4Plugin, which serves the HTTP and
        // transport ports.
        super(InternalSettingsPreparer.prepareEnvironment(s, null), Collections.singletonList(Netty4Plugin.class), true);
    }

    /**
     * Left empty, so the derived node name is not registered with any logger.
     */
    @Override
    protected void registerDerivedNodeNameWithLogger(String name) {
    }

    public static void main(String[] a) throws Exception {
        // Without arguments, home is es-home under the system temp directory, for example
        // /tmp/es-home, with data in /tmp/es-home/data.
        String home = a.length > 0 ? a[0] : System.getProperty("java.io.tmpdir") + "/es-home";
        // Disk thresholds are off, so shards are allocated however full the disk is. Single-node
        // discovery lets the node form a cluster on its own.
        Node node = new EsNode(Settings.builder().put("cluster.name", "local").put("node.name", "local")
                .put("network.host", "127.0.0.1").put("http.port", 9200).put("transport.tcp.port", 9300)
                .put("discovery.type", "single-node").put("path.home", home).put("path.data", home + "/data")
                .put("cluster.routing.allocation.disk.threshold_enabled", false).build()).start();
        // listFiles returns null when a[1] is not a readable directory, and the loop treats that
        // as no files.
        File[] indexes = a.length > 1 ? new File(a[1]).listFiles((d, n) -> n.endsWith(".json")) : null;
        for (File f : indexes == null ? new File[0] : indexes) {
            // Drops the five characters of .json, so orders.json becomes the index orders.
            String index = f.getName().substring(0, f.getName().length() - 5);
            // An existing index is left as it is, so edits to its file take effect only on a fresh
            // data directory.
            if (!node.client().admin().indices().prepareExists(index).get().isExists()) {
                node.client().admin().indices().prepareCreate(index)
                        .setSource(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), XContentType.JSON).get();
            }
        }
        // Errors raised while closing at shutdown are swallowed, so the hook never throws.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception ignored) {
            }
        }));
        // Joining its own thread blocks forever; the process ends only by a signal or an exit, and
        // either one runs the hook.
        Thread.currentThread().join();
    }
}
