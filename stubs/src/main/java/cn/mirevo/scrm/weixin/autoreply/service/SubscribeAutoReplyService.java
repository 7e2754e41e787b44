/* Stand-in for the official-account SDK's follow auto-reply (outside code): records the fans it would greet. */
package cn.mirevo.scrm.weixin.autoreply.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class SubscribeAutoReplyService {
    private final Map<String, Long> greeted = new ConcurrentHashMap<>();

    public void onSubscribe(String appId, String openId, Long timestamp) {
        greeted.put(appId + ":" + openId, timestamp);
    }
}
