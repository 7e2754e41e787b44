/* Stand-in for the official-account SDK's activity auto-reply (outside code): no activity runs in this stand-in, so no event is handled by one. */
package cn.mirevo.scrm.weixin.autoreply.service;

import org.springframework.stereotype.Service;

@Service
public class ActivityAutoReplyService {

    public boolean onSubscribe(String appId, String openId, String eventKey, Long timestamp) {
        return false;
    }

    public boolean onScan(String appId, String openId, String eventKey, Long timestamp) {
        return false;
    }

    public boolean onRecvMsg(String appId, String openId, String content) {
        return false;
    }
}
