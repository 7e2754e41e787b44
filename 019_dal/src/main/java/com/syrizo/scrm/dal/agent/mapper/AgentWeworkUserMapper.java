package com.syrizo.scrm.dal.agent.mapper;

import com.syrizo.scrm.dal.wework.dto.SearchWeworkUserDto;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 代开发应用视角的成员：成员的 weworkUserId 为明文 id（见 agent_decrypt_wework_user_id）
 */
public interface AgentWeworkUserMapper {
    /** 明文 id 为给定之一的成员，weworkUserId 为明文 id */
    List<WeworkUser> queryWeworkUserInfoListByWeworkUserIds(@Param("bizId") Long bizId,
                                                            @Param("weworkUserIds") Collection<String> weworkUserIds);

    /**
     * 明文 id 为给定之一的成员及其系统用户；decryptContactId 不为空时只要与该客户（明文 id）有关系的成员，
     * onlyShowChatUser 为 1 时只要有会话的成员
     */
    List<SearchWeworkUserDto> selectWeworkUserByContactId(@Param("corpId") String corpId, @Param("bizId") Long bizId,
                                                          @Param("isDeleted") Integer isDeleted,
                                                          @Param("decryptContactId") String decryptContactId,
                                                          @Param("weworkUserIds") Collection<String> weworkUserIds,
                                                          @Param("onlyShowChatUser") Integer onlyShowChatUser);
}
