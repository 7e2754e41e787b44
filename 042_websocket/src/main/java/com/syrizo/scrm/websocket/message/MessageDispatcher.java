/*
 * Routes each incoming WebSocketMessageDto to the MessageHandler bean whose getMessageType equals
 * the message's cmd. On each context refresh it stores itself in a static field, reachable through
 * getInstance, and rebuilds the cmd-to-handler map. Before the first refresh both the instance and
 * the map are null.
 */
package com.syrizo.scrm.websocket.message;

import com.syrizo.scrm.websocket.message.handler.MessageHandler;
import com.syrizo.scrm.websocket.service.dto.WebSocketMessageDto;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MessageDispatcher implements ApplicationListener<ContextRefreshedEvent> {

    private static MessageDispatcher messageDispatcher;

    private Map<Integer, MessageHandler> messageHandlerMap;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        ApplicationContext applicationContext = event.getApplicationContext();
        messageDispatcher = this;
        // Child contexts (Feign, load balancer) refresh too: their handlers are the ones of the ancestors.
        Map<String, MessageHandler> messageHandlers = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, MessageHandler.class);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two handler beans
        // reporting the same message type make the refresh fail.
        messageHandlerMap = messageHandlers.entrySet().stream().collect(Collectors.toMap(e -> e.getValue().getMessageType(), Map.Entry::getValue));
    }

    public static MessageDispatcher getInstance() {
        return messageDispatcher;
    }

    public void handleMessage(WebSocketMessageDto webSocketMessageDto, ChannelHandlerContext context) {
        MessageHandler messageHandler = messageHandlerMap.get(webSocketMessageDto.getCmd());
        if (messageHandler != null) {
            messageHandler.handleMessage(webSocketMessageDto, context);
        } else {
            // Unknown cmds are logged and dropped; the client gets no reply and the channel stays
            // open.
            log.info("invalid cmd {}", webSocketMessageDto.getCmd());
        }
    }
}
