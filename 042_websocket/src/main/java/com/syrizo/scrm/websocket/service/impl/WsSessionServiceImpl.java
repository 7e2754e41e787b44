/*
 * Answers online-status queries for accounts by reading the cluster-wide session hash through
 * RedisSessionManager, so results cover every node rather than only this process.
 */
package com.syrizo.scrm.websocket.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.websocket.model.WebSocketClientSession;
import com.syrizo.scrm.websocket.service.WsSessionService;
import com.syrizo.scrm.websocket.service.dto.AccountInfo;
import com.syrizo.scrm.websocket.session.RedisSessionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("wsSessionService")
public class WsSessionServiceImpl implements WsSessionService {

    private static final Logger log = LoggerFactory.getLogger(WsSessionServiceImpl.class);

    @Autowired
    private RedisSessionManager redisSessionManager;

    @Override
    public List<String> getOnlineUserAccounts(Collection<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            log.info("userIds is empty");
            return Collections.emptyList();
        }

        // User ids become account strings by String.valueOf, so id 42 is looked up as account 42;
        // null ids are dropped.
        List<String> accounts = userIds.stream()
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .collect(Collectors.toList());
        return redisSessionManager.getOnlineAccount(accounts);
    }

    @Override
    public List<String> queryAllAccountInfos() {
        // Scans the entire session hash, so cost grows with the number of online accounts across
        // all nodes.
        List<WebSocketClientSession> list = redisSessionManager.getClientSessionList();
        if (CollectionUtils.isEmpty(list)) {
            log.info("online account size=0");
            return Collections.emptyList();
        }

        return list.stream()
                .map(WebSocketClientSession::getAccount)
                .collect(Collectors.toList());

    }
    /**
     * Returns one AccountInfo per input account in input order, duplicates included; for example
     * [a, b, a] with only a online yields (a,true), (b,false), (a,true).
     */
    @Override
    public List<AccountInfo> queryAccountInfos(List<String> accounts) {
        if (CollectionUtils.isEmpty(accounts)) {
            return Collections.emptyList();
        }
        List<String> onlineAccounts = redisSessionManager.getOnlineAccount(accounts);

        // A set makes each membership check constant time instead of searching the online list per
        // account.
        Set<String> onlineSet = new HashSet<>(onlineAccounts);
        List<AccountInfo> result = Lists.newArrayListWithCapacity(accounts.size());

        for (String account : accounts) {
            result.add(new AccountInfo(account, onlineSet.contains(account)));
        }
        return result;
    }
}
