/* Stand-in for the official-account SDK's keyword auto-reply (outside code): no rule is configured here, so no message is answered. */
package cn.mirevo.scrm.weixin.autoreply.service;

import org.springframework.stereotype.Service;

@Service
public class KeywordAutoReplyService {

    public boolean onRecvMsg(String appId, String openId, String content) {
        return false;
    }
}
