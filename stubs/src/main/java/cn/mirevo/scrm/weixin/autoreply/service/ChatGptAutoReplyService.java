/* Stand-in for the official-account SDK's ChatGPT auto-reply (outside code), a plain one: no chat model is had here, so no message is answered. */
package cn.mirevo.scrm.weixin.autoreply.service;

import org.springframework.stereotype.Service;

@Service
public class ChatGptAutoReplyService {

    public boolean onRecvMsg(String appId, String openId, String content) {
        return false;
    }
}
