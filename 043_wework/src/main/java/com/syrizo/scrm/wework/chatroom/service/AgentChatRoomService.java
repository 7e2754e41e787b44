/*
 * Declares a chat-room lookup by business id and room ids that takes no wework user id.
 */
package com.syrizo.scrm.wework.chatroom.service;

import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;

import java.util.Collection;
import java.util.List;

/**
 * <p> 类描述： chat room服务类</p>
 *
 */
public interface AgentChatRoomService {


    /**
     * The shown implementation returns an empty list without querying when chatRoomIds is null or
     * empty.
     */
    List<WeworkChatRoom> selectRoomList(Long bizId, Collection<String> chatRoomIds);
}
