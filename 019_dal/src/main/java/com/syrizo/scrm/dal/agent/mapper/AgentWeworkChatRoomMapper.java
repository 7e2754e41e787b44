/*
 * One list query over chat rooms of a bizId. It extends no tk.mybatis Mapper, so this is its only
 * method.
 */
package com.syrizo.scrm.dal.agent.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 代开发（坐席）模式下商户的群
 */
public interface AgentWeworkChatRoomMapper {
    /**
     * Empty list when no id matches.
     */
    List<WeworkChatRoom> queryByRoomIds(@Param("bizId") Long bizId, @Param("chatRoomIds") Collection<String> chatRoomIds);
}
