/*
 * Signs a connection in under an account: the message content is converted to a SignInRequest, and
 * a non-blank account creates a valid WebSocketClientSession, bound to this channel and this
 * server's id, that is registered in SessionManager. Empty content or a blank account gets an
 * error reply and the connection is closed.
 */
package com.syrizo.scrm.websocket.message.handler;

import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.websocket.enums.WebSocketCmd;
import com.syrizo.scrm.websocket.message.AbstractMessageHandler;
import com.syrizo.scrm.websocket.model.WebSocketClientSession;
import com.syrizo.scrm.websocket.service.dto.SignInRequest;
import com.syrizo.scrm.websocket.service.dto.WebSocketMessageDto;
import com.syrizo.scrm.websocket.session.SessionManager;

import io.netty.channel.ChannelHandlerContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SignInMessageHandler extends AbstractMessageHandler {

    @Override
    public void handleMessage(WebSocketMessageDto message, ChannelHandlerContext ctx) {
        if (!CollectionUtils.isEmpty(message.getContent())){
            // convertValue maps the content map onto the request fields; an account made only of
            // spaces fails the blank check below.
            SignInRequest signInRequest = JacksonUtils.getInstance().convertValue(message.getContent(), SignInRequest.class);
            if (signInRequest == null || StringUtils.isBlank(signInRequest.getAccount())) {
                sendErrorCodeAndClose(ctx, WebSocketCmd.SIGN_IN_RESPONSE.getCmd(), "无效的登录请求");
                return;
            }
            String account = signInRequest.getAccount();
            WebSocketClientSession session = new WebSocketClientSession(account,ctx.channel() ,true);
            session.setServerId(SessionManager.WEB_SOCKET_SERVER_ID);
            // Registered before the success reply is written, so a client reacting to that reply
            // already finds its session.
            SessionManager.getInstance().register(session);
            sendSuccessResponse(ctx,WebSocketCmd.SIGN_IN_RESPONSE.getCmd());
        } else {
            sendErrorCodeAndClose(ctx, WebSocketCmd.SIGN_IN_RESPONSE.getCmd(), "无效的登录请求");
        }
    }

    @Override
    public int getMessageType() {
        return WebSocketCmd.SIGN_IN_REQUEST.getCmd();
    }
}
