package com.syrizo.scrm.websocket.service;

/**
 * Contract with one entry point that starts the WebSocket server.
 */
public interface WebSocketService {

    void start() throws Exception;


}
