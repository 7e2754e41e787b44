/* Stand-in for the official-account SDK's keyword auto-reply (outside code): a rule whose keyword is in the text replies (AutoReplyRules). */
package cn.mirevo.scrm.weixin.autoreply.service;

import org.springframework.stereotype.Service;

@Service
public class KeywordAutoReplyService extends AutoReplyRules {

    public boolean onRecvMsg(String appId, String openId, String content) {
        return content != null && reply(appId, openId, content::contains);
    }
}
