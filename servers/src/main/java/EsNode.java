import java.util.Collections;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/** Elasticsearch 6.8 node (OSS, Netty4) on 127.0.0.1:9200/9300 for local runs; argument: path.home. */
public class EsNode extends Node {
    EsNode(Settings s) {
        super(InternalSettingsPreparer.prepareEnvironment(s, null), Collections.singletonList(Netty4Plugin.class), true);
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(String name) {
    }

    public static void main(String[] a) throws Exception {
        String home = a.length > 0 ? a[0] : System.getProperty("java.io.tmpdir") + "/es-home";
        Node node = new EsNode(Settings.builder().put("cluster.name", "local").put("node.name", "local")
                .put("network.host", "127.0.0.1").put("http.port", 9200).put("transport.tcp.port", 9300)
                .put("discovery.type", "single-node").put("path.home", home).put("path.data", home + "/data")
                .put("cluster.routing.allocation.disk.threshold_enabled", false).build()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception ignored) {
            }
        }));
        Thread.currentThread().join();
    }
}
