/*
 * Starts a Netty WebSocket server on websocket.port, 8066 by default. Before binding, it
 * initializes the Redis session manager and HostService. start then blocks its caller until the
 * server channel closes. A JVM shutdown hook stops Netty, terminates the session manager, purges
 * leftover sessions and closes the registry client.
 */
package com.syrizo.scrm.websocket.service.impl;

import com.syrizo.scrm.websocket.handler.WebSocketHandler;
import com.syrizo.scrm.websocket.service.HostService;
import com.syrizo.scrm.websocket.service.WebSocketService;
import com.syrizo.scrm.websocket.session.RedisSessionManager;
import com.syrizo.scrm.websocket.session.SessionManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.stream.ChunkedWriteHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class WebSocketServiceImpl implements WebSocketService {

    private static final Logger log = LoggerFactory.getLogger(WebSocketServiceImpl.class);

    @Value("${websocket.port:8066}")
    private Integer webSocketPort;

    @Autowired
    private RedisSessionManager redisSessionManager;

    @Autowired
    private HostService hostService;

    /**
     * The session manager is initialized before hostService.init, whose clearRemain reads client
     * sessions through it. A HostService failure is logged, and the server still starts.
     */
    @Override
    public void start() {
        log.info("WebSocket server is starting.");
        redisSessionManager.initialize();
        SessionManager.init(redisSessionManager);
        try {
            hostService.init();
        } catch (Exception e) {
            log.error("HostService init failed", e);
        }
        // bossGroup accepts connections, and workerGroup handles I/O on the accepted channels.
        // Both use Netty's default thread counts.
        EventLoopGroup bossGroup = new NioEventLoopGroup();
        EventLoopGroup workerGroup = new NioEventLoopGroup();

        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 1024)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) throws Exception {
                        ChannelPipeline pipeline = socketChannel.pipeline();
                        // Decodes HTTP, then merges each message into one full request of at most
                        // 65536 bytes. ChunkedWriteHandler supports streamed writes. Every
                        // accepted channel gets its own WebSocketHandler.
                        pipeline.addLast("http-codec", new HttpServerCodec());
                        pipeline.addLast("aggregator", new HttpObjectAggregator(65536));
                        pipeline.addLast("http-chunked", new ChunkedWriteHandler());
                        pipeline.addLast(new WebSocketHandler());
                    }
                })
                .childOption(ChannelOption.SO_KEEPALIVE, true);

        // bind runs asynchronously. channel() yields the server channel, and its close future is
        // awaited below.
        Channel channel = b.bind(this.webSocketPort).channel();
        log.info("WebSocket server is listening on port:{}", this.webSocketPort);

        // On JVM exit, Netty is shut down first. Then the session manager is terminated, sessions
        // of IPs outside the host list are cleared, and HostService exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("WebSocket server is shutdown.");
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            channel.close();
            redisSessionManager.terminate();
            hostService.clearRemain();
            hostService.exit();
        }));

        try {
            // Blocks until the server channel closes. On interrupt, the thread's interrupt flag is
            // restored.
            channel.closeFuture().sync();
            log.info("WebSocket server channel is closed.");
        } catch (InterruptedException e) {
            log.error("WebSocket channel sync", e);
            Thread.currentThread().interrupt();
        }
    }

}
