/*
 * Implements AgentChatRoomService as a Spring bean that hands the room lookup to
 * AgentWeworkChatRoomMapper after checking for an empty id collection.
 */
package com.syrizo.scrm.wework.chatroom.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.dal.agent.mapper.AgentWeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.wework.chatroom.service.AgentChatRoomService;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentChatRoomServiceImpl  implements AgentChatRoomService {

    private static final Logger log = LoggerFactory.getLogger(AgentChatRoomServiceImpl.class);

    @Autowired
    private AgentWeworkChatRoomMapper agentWeworkChatRoomMapper;

    @Override
    public List<WeworkChatRoom> selectRoomList(Long bizId, Collection<String> chatRoomIds) {
        // CollectionUtils.isEmpty treats null as empty, so a null or empty id collection never
        // reaches the mapper.
        if (CollectionUtils.isEmpty(chatRoomIds)) {
            // A new mutable ArrayList is returned, so callers can add to it.
            return Lists.newArrayList();
        }
        // bizId is passed through unchecked, so the mapper decides how a null bizId is handled.
        return agentWeworkChatRoomMapper.queryByRoomIds(bizId, chatRoomIds);
    }

}
