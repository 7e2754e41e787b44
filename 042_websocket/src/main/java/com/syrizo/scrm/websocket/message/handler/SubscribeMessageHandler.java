/*
 * Subscribes a signed-in connection to a wechatId through SubscribeManager, replying with success,
 * or with an error followed by a close. A session must already exist for the channel, so sign-in
 * has to come first; otherwise, or with empty content, the connection is closed.
 */
package com.syrizo.scrm.websocket.message.handler;

import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.websocket.enums.WebSocketCmd;
import com.syrizo.scrm.websocket.message.AbstractMessageHandler;
import com.syrizo.scrm.websocket.model.WebSocketClientSession;
import com.syrizo.scrm.websocket.service.dto.SubscribeRequest;
import com.syrizo.scrm.websocket.service.dto.WebSocketMessageDto;
import com.syrizo.scrm.websocket.session.SessionManager;
import com.syrizo.scrm.websocket.session.SubscribeManager;

import io.netty.channel.ChannelHandlerContext;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Deprecated
@Service
public class SubscribeMessageHandler extends AbstractMessageHandler {

    @Override
    public void handleMessage(WebSocketMessageDto message, ChannelHandlerContext ctx) {
        WebSocketClientSession session = SessionManager.getInstance().getSession(ctx.channel());
        if (!CollectionUtils.isEmpty(message.getContent()) && session != null) {
            SubscribeRequest subscribeRequest = JacksonUtils.getInstance().convertValue(message.getContent(), SubscribeRequest.class);
            // Spring's StringUtils.isEmpty rejects only null or an empty string, so a
            // whitespace-only wechatId passes here, unlike the isBlank check on the sign-in
            // account.
            if (subscribeRequest == null || StringUtils.isEmpty(subscribeRequest.getWechatId())) {
                // The error reply carries a null message, so the client sees only code 400.
                sendErrorCodeAndClose(ctx, WebSocketCmd.SUBSCRIBE_RESPONSE.getCmd(), null);
                return;
            }
            SubscribeManager.getInstance().subscribe(subscribeRequest.getWechatId(), session);
            sendSuccessResponse(ctx, WebSocketCmd.SUBSCRIBE_RESPONSE.getCmd());
        } else {
            sendErrorCodeAndClose(ctx, WebSocketCmd.SUBSCRIBE_RESPONSE.getCmd(), null);
        }
    }

    @Override
    public int getMessageType() {
        return WebSocketCmd.SUBSCRIBE_REQUEST.getCmd();
    }
}
