/*
 * Contract for one command: getMessageType gives the cmd it serves, and handleMessage processes
 * matching messages.
 */
package com.syrizo.scrm.websocket.message.handler;

import com.syrizo.scrm.websocket.service.dto.WebSocketMessageDto;

import io.netty.channel.ChannelHandlerContext;

public interface MessageHandler {

    void handleMessage(WebSocketMessageDto message, ChannelHandlerContext ctx);

    int getMessageType();
}
