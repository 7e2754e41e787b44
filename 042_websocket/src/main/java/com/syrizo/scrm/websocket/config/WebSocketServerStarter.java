package com.syrizo.scrm.websocket.config;

import com.syrizo.scrm.websocket.service.WebSocketService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Starts the websocket server with the program, on a thread of its own since start() blocks until
 * the server channel closes.
 */
@Component
public class WebSocketServerStarter implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(WebSocketServerStarter.class);

    @Autowired
    private WebSocketService webSocketService;

    @Override
    public void run(ApplicationArguments args) {
        // start() blocks until the server channel closes, so run() returns at once and application
        // startup continues.
        Thread thread = new Thread(() -> {
            try {
                webSocketService.start();
            } catch (Exception e) {
                // A startup failure is only logged. The application keeps running without the
                // websocket server.
                log.error("WebSocket server failed", e);
            }
        }, "websocket-server");
        // As a daemon, this thread does not keep the JVM alive once the other threads have ended.
        thread.setDaemon(true);
        thread.start();
    }
}
