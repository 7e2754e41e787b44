/*
 * Keeps the cluster-wide view of websocket sessions in Redis: a hash at accountKey maps each
 * account to its session as JSON, and a set per host at accountKey:host lists the accounts that
 * host registered. register and unregister keep the hash and the host sets consistent when an
 * account moves between hosts. clear wipes one host's entries under a distributed lock, and the
 * query methods read the hash in batches or by cursor scan. toClientSession turns missing or
 * unparsable values into null.
 */
package com.syrizo.scrm.websocket.session;

import com.google.common.collect.Lists;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.utils.RedisDistributedLock;
import com.syrizo.scrm.websocket.model.WebSocketClientSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.stereotype.Component;

@Component("redisSessionManager")
public class RedisSessionManager {

    private static final Logger log = LoggerFactory.getLogger(RedisSessionManager.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private RedisDistributedLock lock;

    /**
     * Hash key holding every account's session; it is also the base for the per-host set keys and
     * the clear lock key.
     */
    @Value("${spring.redis.key.prefix}${sessionKey.account:ws-session-account}")
    private String accountKey;

    /**
     * This instance's ip, stamped on each registered session and used to name its host set; clear
     * and getClientSessionList match on ip only, not port.
     */
    @Value("${spring.cloud.client.ip-address}")
    private String host;

    @Value("${server.port}")
    private Integer port;

    private static final int PAGE_SIZE = 200;

    /**
     * 清理本机在redis中的会话数据
     */
    public void initialize() {
        clear(host);
    }

    public WebSocketClientSession getSession(String account) {
        Object obj = this.redisTemplate.opsForHash().get(accountKey, account);
        return toClientSession(obj);
    }

    public void register(WebSocketClientSession session) {

        // The session is given this host's ip and port before serialising, so the stored record
        // names the registering instance.
        session.setIp(host);
        session.setPort(port);
        String account = session.getAccount();
        String hostKey = accountKey + ":" + host;
        try {
            HashOperations<String, String, Object> ipTable = redisTemplate.opsForHash();
            SetOperations<String, String> accountSet = redisTemplate.opsForSet();

            // If a different host registered the account earlier, the account is taken out of that
            // host's set so only this host's set lists it after the call.
            Object existObj = ipTable.get(accountKey, account);
            if (this.isNotNull(existObj)) {
                String json = String.valueOf(existObj);
                WebSocketClientSession existSession = JacksonUtil.str2Obj(json, WebSocketClientSession.class);
                String existIp = existSession.getIp();
                if (!host.equals(existIp)) {
                    accountSet.remove(accountKey + ":" + existIp, account);
                    log.info("remove account={} from exist host={}", account, existIp);
                }
            }
            String json = JacksonUtil.obj2Str(session);
            ipTable.put(accountKey, account, json);
            accountSet.add(hostKey, account);
            log.info("register account={} to host={}", account, json);
        } catch (Exception e) {
            // Redis or JSON failures are logged and swallowed, so callers cannot tell whether
            // Redis was updated.
            log.error("Failed to register account:{}", account, e);
        }
    }

    public void unregister(String account) {
        String hostKey = accountKey + ":" + host;
        try {
            log.info("try unregister account={} from host={}", account, host);

            HashOperations<String, String, Object> ipTable = redisTemplate.opsForHash();
            SetOperations<String, String> accountSet = redisTemplate.opsForSet();
            WebSocketClientSession existSession = toClientSession(ipTable.get(accountKey, account));
            // The hash entry is deleted only when it is absent or still names this host, so
            // logging out here does not erase a newer login recorded by another host; the host set
            // entry is removed either way.
            if (existSession == null || host.equals(existSession.getIp())) {
                ipTable.delete(accountKey, account);
            }
            accountSet.remove(hostKey, account);
            log.info("unregister account={} from host={}", account, host);
        } catch (Exception e) {
            log.error("Failed to unregister account:{}", account, e);
        }
    }

    /**
     * 清理本机相关数据
     */
    public void terminate() {
        clear(host);
    }

    /**
     * 清理某个host下的所有成员
     */
    public void clear(String host) {
        log.info("clear host:{} session in redis.", host);
        String hostKey = accountKey + ":" + host;
        String lockKey = accountKey + ":CLEAR_LOCK:" + host;
        try {
            // The per-host lock keeps two clear calls for the same host from overlapping; it is
            // released in finally even when clearing fails.
            lock.lock(lockKey, 300, 30L, 100L);

            // Members are found by scanning the hash for sessions whose ip matches the host, not
            // by reading the host set, which is deleted afterwards regardless.
            List<WebSocketClientSession> sessionList = getClientSessionList(host);
            if (sessionList.isEmpty()) {
                log.info("no members to clear on host:{}", host);
            } else {
                Set<String> accounts = new HashSet<>();
                sessionList.forEach(it -> accounts.add(it.getAccount()));
                log.info("clear host:{}, members:{}", host, accounts);
                redisTemplate.opsForHash().delete(accountKey, accounts.toArray());
            }
            redisTemplate.delete(hostKey);
        } catch (Exception e) {
            log.error("Failed clean redis.", e);
        } finally {
            lock.unlock(lockKey);
        }
    }

    /**
     * Treats the literal strings null and NULL as absent, as well as a Java null.
     */
    private boolean isNotNull(Object obj) {
        if (obj == null) {
            return false;
        } else {
            String val = String.valueOf(obj);
            return !"null".equals(val) && !"NULL".equals(val);
        }
    }

    /**
     * 筛选出在线的用户账号
     */

    public List<String> getOnlineAccount(final List<String> accounts) {
        if (CollectionUtils.isEmpty(accounts)) {
            log.info("accounts is empty");
            return Collections.emptyList();
        }

        // Nulls are dropped and duplicates removed while keeping first-seen order, so each account
        // appears at most once in the result.
        List<String> accountList = accounts.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(accountList)) {
            log.info("accounts is empty");
            return Collections.emptyList();
        }


        long size = redisTemplate.opsForHash().size(accountKey);
        if (size <= 0) {
            log.info("online account size=0");
            return Collections.emptyList();
        }

        HashOperations<String, String, Object> hashOperations = redisTemplate.opsForHash();

        List<String> result = Lists.newArrayListWithCapacity(accountList.size());
        // Accounts are queried in batches of PAGE_SIZE, so 450 accounts give batches of 200, 200
        // and 50. multiGet returns values aligned with the keys, so a null at position i means
        // keys[i] has no session.
        for (List<String> keys : Lists.partition(accountList, PAGE_SIZE)) {
            try {
                List<Object> list = hashOperations.multiGet(accountKey, keys);
                if (CollectionUtils.isNotEmpty(list)) {
                    for (int i = 0; i < keys.size(); i++) {
                        if (list.get(i) != null) {
                            result.add(keys.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                // A failed batch is logged and skipped, so its online accounts are missing from
                // the result rather than failing the whole call.
                log.error("查询在线账号失败, keys:{}", keys, e);
            }
        }
        return result;
    }

    public List<WebSocketClientSession> getClientSessionList() {
        return getClientSessionList(null);
    }

    public List<WebSocketClientSession> getClientSessionList(String host) {
        // A blank or null host returns sessions from every host; otherwise only those whose ip
        // equals host ignoring case.
        boolean ignoreHost = StringUtils.isBlank(host);

        HashOperations<String, String, Object> ipTable = redisTemplate.opsForHash();
        long size = ipTable.size(accountKey);
        if (size <= 0) {
            return Collections.emptyList();
        }

        List<WebSocketClientSession> list = new ArrayList<>((int) size);
        ScanOptions scanOptions = ScanOptions.scanOptions().count(PAGE_SIZE).build();
        try (Cursor<Map.Entry<String, Object>> cursor = ipTable.scan(accountKey, scanOptions)) {
            while (cursor.hasNext()) {
                Map.Entry<String, Object> entry = cursor.next();
                WebSocketClientSession session = toClientSession(entry.getValue());
                if (session != null && (ignoreHost || host.equalsIgnoreCase(session.getIp()))) {
                    list.add(session);
                }
            }
        } catch (RuntimeException e) {
            // A scan failure is logged and whatever was collected so far is returned.
            log.error("扫描redis失败");
        }
        return list;
    }

    private WebSocketClientSession toClientSession(Object value) {
        if (value == null) {
            return null;
        }
        String json = String.valueOf(value);
        try {
            return JacksonUtil.str2Obj(json, WebSocketClientSession.class);
        } catch (Exception e) {
            log.error("解析json失败:{}", json, e);
            return null;
        }
    }
}
