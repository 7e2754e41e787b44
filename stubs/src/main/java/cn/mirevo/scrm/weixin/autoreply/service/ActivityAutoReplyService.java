/* Stand-in for the official-account SDK's activity auto-reply (outside code): an activity's rule replies when its key is the event key of a follow or scan, or the text of a message (AutoReplyRules). */
package cn.mirevo.scrm.weixin.autoreply.service;

import org.springframework.stereotype.Service;

@Service
public class ActivityAutoReplyService extends AutoReplyRules {

    public boolean onSubscribe(String appId, String openId, String eventKey, Long timestamp) {
        return reply(appId, openId, key -> key.equals(eventKey));
    }

    public boolean onScan(String appId, String openId, String eventKey, Long timestamp) {
        return reply(appId, openId, key -> key.equals(eventKey));
    }

    public boolean onRecvMsg(String appId, String openId, String content) {
        return reply(appId, openId, key -> key.equals(content));
    }
}
