package com.syrizo.scrm.common.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Elasticsearch transport client that the message services use for multi-get, beside Boot's REST client.
 */
@Configuration
public class ElasticsearchTransportConfig {

    /**
     * Spring calls close when the context shuts down, releasing the client's threads and
     * connections.
     */
    @Bean(destroyMethod = "close")
    public Client elasticsearchTransportClient(@Value("${scrm.elasticsearch.cluster-name}") String clusterName,
                                               @Value("${scrm.elasticsearch.host}") String host,
                                               @Value("${scrm.elasticsearch.transport-port}") int port) throws UnknownHostException {
        // Netty's processor count is already set by the Redis clients; the transport client must not set it again.
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        // cluster.name must equal the server's cluster name, or the transport client will not
        // accept its nodes.
        TransportClient client = new PreBuiltTransportClient(Settings.builder().put("cluster.name", clusterName).build());
        // The host is resolved once, here; if it cannot be resolved, UnknownHostException fails
        // the bean and so startup. There is a single address, so no other node takes over.
        client.addTransportAddress(new TransportAddress(InetAddress.getByName(host), port));
        return client;
    }
}
