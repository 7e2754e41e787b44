/* Stand-in for the official-account SDK's any-message auto-reply (outside code): an account's rule, whatever its key, answers every message (AutoReplyRules). */
package cn.mirevo.scrm.weixin.autoreply.service;

import org.springframework.stereotype.Service;

@Service
public class RecvMsgAutoReplyService extends AutoReplyRules {

    public boolean onRecvMsg(String appId, String openId, String content) {
        return reply(appId, openId, key -> true);
    }
}
