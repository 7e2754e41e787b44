package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.wework.dto.RoomMemberQueryParams;
import com.syrizo.scrm.dal.wework.dto.WeworkChatroomDto;
import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkChatRoomRelationMapper extends Mapper<WeworkChatRoomRelation> {
    /** roomId -> 在群成员数 */
    @MapF2F
    Map<String, Integer> getRoomIdAndMemberCountByCorpIdAndRoomIds(@Param("corpId") String corpId, @Param("roomIds") Collection<String> roomIds);

    /** 成员所在的群；useAgent 为 1 时 corpId 是解密后的企业id，只按 bizId 过滤 */
    List<WeworkChatroomDto> queryUserChatroom(@Param("useAgent") Integer useAgent, @Param("bizId") Long bizId,
            @Param("weworkUserId") String weworkUserId, @Param("query") String query, @Param("corpId") String corpId,
            @Param("chatroomIds") Collection<String> chatroomIds);

    List<WeworkChatRoomRelation> getListByCondition(RoomMemberQueryParams params);

    int getCountByCondition(RoomMemberQueryParams params);

    /** 这些成员所在的群数 */
    int queryChatRoomCountByMembers(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);

    /** 客户所在的群 */
    List<WeworkRoomDto> queryContactAtRooms(@Param("corpId") String corpId, @Param("contactId") String contactId);
}
