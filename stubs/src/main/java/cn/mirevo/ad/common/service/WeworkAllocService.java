/* Stand-in for the ad service's WeChat Work allocation (outside code): allocation rules, their caches and the members' QR codes, in memory. */
package cn.mirevo.ad.common.service;

import cn.mirevo.ad.common.req.alloc.CreateAllocCacheReq;
import cn.mirevo.ad.common.resp.alloc.CreateAllocCacheResp;
import cn.mirevo.ad.common.resp.alloc.GetQrcodeResp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class WeworkAllocService {

    private final AtomicLong ids = new AtomicLong(1000);
    /** bizId|ruleNum to the rule's members (member num to name), in allocation order. */
    private final Map<String, Map<String, String>> rules = new ConcurrentHashMap<>();
    /** Cache id to {bizId|ruleNum, business type}. */
    private final Map<String, String[]> caches = new ConcurrentHashMap<>();
    /** Cache id to how many codes it has handed out (round robin over the rule's members). */
    private final Map<String, AtomicLong> turns = new ConcurrentHashMap<>();
    /** bizId|memberNum|channel to the latest code made for it. */
    private final Map<String, GetQrcodeResp> latest = new ConcurrentHashMap<>();

    @Value("${ad.alloc.card-url}")
    private String cardUrl;

    /** Stub-only, for a test or a try: sets the members (num to name) of a merchant's allocation rule. */
    public void putRule(Long bizId, String ruleNum, Map<String, String> members) {
        rules.put(bizId + "|" + ruleNum, Collections.synchronizedMap(new LinkedHashMap<>(members)));
    }

    /** The member nums of the merchant's rule; empty when the rule is unknown. */
    public Set<String> selectRuleWeworkUserNumsByRuleNum(Long bizId, String ruleNum) {
        Map<String, String> members = rules.get(bizId + "|" + ruleNum);
        return members == null ? Collections.emptySet() : new LinkedHashSet<>(members.keySet());
    }

    /** Takes a cache of the rule for one business; an unknown rule is refused. */
    public CreateAllocCacheResp createAllocCache(CreateAllocCacheReq req) {
        String rule = req.getBizId() + "|" + req.getAllocRuleNum();
        if (!rules.containsKey(rule)) {
            throw new IllegalArgumentException("alloc rule not found: " + req.getAllocRuleNum());
        }
        String cacheId = "ac" + ids.incrementAndGet();
        caches.put(cacheId, new String[] {rule, String.valueOf(req.getBusinessType())});
        turns.put(cacheId, new AtomicLong());
        CreateAllocCacheResp resp = new CreateAllocCacheResp();
        resp.setAllocCacheId(cacheId);
        return resp;
    }

    /** Releases a cache; its codes are no longer handed out. */
    public void releaseByCacheNum(String cacheNum) {
        if (cacheNum != null) {
            caches.remove(cacheNum);
            turns.remove(cacheNum);
        }
    }

    /** The next member's code of the cache's rule (members take turns); null for a released or unknown cache or a rule with no members. */
    public GetQrcodeResp getQrcodeByCacheNum(String cacheNum, boolean renew, String channelId) {
        String[] cache = cacheNum == null ? null : caches.get(cacheNum);
        if (cache == null) {
            return null;
        }
        Map<String, String> members = rules.get(cache[0]);
        List<String> nums = members == null ? Collections.emptyList() : new ArrayList<>(members.keySet());
        if (nums.isEmpty()) {
            return null;
        }
        String num = nums.get((int) (turns.get(cacheNum).getAndIncrement() % nums.size()));
        Long bizId = Long.valueOf(cache[0].substring(0, cache[0].indexOf('|')));
        return getQrcodeByWeworkUserNum(bizId, num, renew, Integer.valueOf(cache[1]), channelId);
    }

    /** The member's latest code for the channel, or a new one when renew is set or there is none; null for a blank member. */
    public GetQrcodeResp getQrcodeByWeworkUserNum(Long bizId, String weworkUserNum, boolean renew, Integer businessType, String channelId) {
        if (weworkUserNum == null || weworkUserNum.trim().isEmpty()) {
            return null;
        }
        String key = bizId + "|" + weworkUserNum + "|" + channelId;
        GetQrcodeResp last = latest.get(key);
        if (last != null && !renew) {
            return last;
        }
        GetQrcodeResp resp = new GetQrcodeResp();
        resp.setWeworkUserId(weworkUserNum);
        resp.setWeworkUserName(nameOf(bizId, weworkUserNum));
        resp.setState("alloc" + businessType + "_" + ids.incrementAndGet());
        resp.setCardUrl(cardUrl + "?user=" + weworkUserNum + "&state=" + resp.getState());
        latest.put(key, resp);
        return resp;
    }

    private String nameOf(Long bizId, String num) {
        for (Map.Entry<String, Map<String, String>> rule : rules.entrySet()) {
            if (rule.getKey().startsWith(bizId + "|") && rule.getValue().containsKey(num)) {
                return rule.getValue().get(num);
            }
        }
        return null;
    }
}
