/* Stand-in for the official-account SDK's recommendation engine (outside code): counts the fans' behaviours in memory. */
package cn.mirevo.scrm.weixin.recommend.service;

import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.springframework.stereotype.Service;

@Service
public class RecommendService {
    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();

    public void trigger(OfficialAccount account, String openId, Integer behaviorType, String key) {
        counts.computeIfAbsent(account.getAppId() + ":" + openId + ":" + behaviorType, k -> new AtomicLong())
                .incrementAndGet();
    }
}
