/*
 * Loads the members of one biz by member id through the agent mapper, then indexes them by member
 * id for direct lookup.
 */
package com.syrizo.scrm.wework.weworkuser.service.impl;

import com.google.common.collect.Maps;
import com.syrizo.scrm.dal.agent.mapper.AgentWeworkUserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.wework.weworkuser.service.AgentWeworkUserService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AgentWeworkUserServiceImpl implements AgentWeworkUserService {

    @Autowired
    private AgentWeworkUserMapper agentWeworkUserMapper;

    @Override
    public Map<String, WeworkUser> queryUserByWeworkUserIds(Long bizId, Collection<String> weworkUserIds) {
        // A null bizId or an empty or null id collection returns an empty mutable map without
        // querying.
        if(Objects.isNull(bizId) || CollectionUtils.isEmpty(weworkUserIds)){
            return  Maps.newHashMap();
        }
        List<WeworkUser> users = agentWeworkUserMapper.queryWeworkUserInfoListByWeworkUserIds(bizId,weworkUserIds);
        // Keyed by getWeworkUserId; two rows with the same id make toMap throw
        // IllegalStateException.
        return users.stream().collect(Collectors.toMap(a->a.getWeworkUserId(),a->a));
    }
}
