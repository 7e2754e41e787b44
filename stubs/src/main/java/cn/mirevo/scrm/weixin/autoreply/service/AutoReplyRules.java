/*
 * Stand-in for the official-account SDK's reply rules (outside code), shared by the auto-reply stand-ins: each keeps in
 * memory the rules that a test's own call sets (none by default), an account's key (a keyword, an activity's key or a
 * menu key) with its reply text; a matching rule's reply goes to the fan through AutoReplySender.
 */
package cn.mirevo.scrm.weixin.autoreply.service;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AutoReplyRules {
    /** appId to its rules, key to reply */
    private final Map<String, Map<String, String>> rules = new ConcurrentHashMap<>();

    @Autowired
    private AutoReplySender sender;

    public void addRule(String appId, String key, String reply) {
        rules.computeIfAbsent(appId, k -> new ConcurrentHashMap<>()).put(key, reply);
    }

    /** Sends the reply of the account's first rule whose key matches; true when it was sent. */
    protected boolean reply(String appId, String openId, Predicate<String> match) {
        for (Map.Entry<String, String> rule : rules.getOrDefault(appId, Collections.emptyMap()).entrySet()) {
            if (match.test(rule.getKey())) {
                return sender.send(appId, openId, rule.getValue());
            }
        }
        return false;
    }
}
