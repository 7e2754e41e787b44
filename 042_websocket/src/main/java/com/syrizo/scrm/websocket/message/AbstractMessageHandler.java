/*
 * Shared reply helpers for message handlers: each wraps a WsRestResponse, converted to a map, in a
 * WebSocketMessageDto with the given cmd and writes it as one JSON text frame.
 */
package com.syrizo.scrm.websocket.message;

import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.websocket.message.handler.MessageHandler;
import com.syrizo.scrm.websocket.service.dto.WebSocketMessageDto;
import com.syrizo.scrm.websocket.service.dto.WsRestResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractMessageHandler implements MessageHandler {

    protected void sendSuccessResponse(ChannelHandlerContext ctx,int cmd){
        WebSocketMessageDto message = new WebSocketMessageDto(cmd, JacksonUtil.toMap(WsRestResponse.ok("")));
        // Writing through the pipeline starts at its tail, so the frame passes through every
        // outbound handler, not only those before this context.
        ctx.pipeline().writeAndFlush(new TextWebSocketFrame(JacksonUtil.obj2Str(message)));
    }

    protected void sendErrorCodeAndClose(ChannelHandlerContext ctx, int cmd, String desc){
        WsRestResponse<String> wsRestResponse = new WsRestResponse<>();
        wsRestResponse.setCode(400L);
        wsRestResponse.setMsg(desc);
        WebSocketMessageDto message = new WebSocketMessageDto(cmd, JacksonUtil.toMap(wsRestResponse));
        ctx.pipeline().writeAndFlush(new TextWebSocketFrame(JacksonUtil.obj2Str(message)));
        // Every error path ends the connection: code 400 with desc as the message is written, then
        // the channel is closed, whatever the cmd.
        ctx.channel().close();
    }

}
