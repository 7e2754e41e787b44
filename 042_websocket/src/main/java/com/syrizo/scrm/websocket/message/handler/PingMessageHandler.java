/*
 * Answers each PING message with an empty success reply tagged with the PONG cmd; the message
 * content is ignored and no sign-in is needed.
 */
package com.syrizo.scrm.websocket.message.handler;

import com.syrizo.scrm.websocket.enums.WebSocketCmd;
import com.syrizo.scrm.websocket.message.AbstractMessageHandler;
import com.syrizo.scrm.websocket.service.dto.WebSocketMessageDto;

import io.netty.channel.ChannelHandlerContext;

import org.springframework.stereotype.Service;

@Service
public class PingMessageHandler extends AbstractMessageHandler {

    @Override
    public void handleMessage(WebSocketMessageDto message, ChannelHandlerContext ctx) {
        sendSuccessResponse(ctx, WebSocketCmd.PONG.getCmd());
    }

    @Override
    public int getMessageType() {
        return WebSocketCmd.PING.getCmd();
    }
}
