/*
 * Declares MyBatis statements over WeworkChatRoomRelation rows, which tie members and contacts to
 * group rooms, on top of tk.mybatis's generic CRUD. The statements cover: member counts and pages
 * per room; join and quit counts over time ranges; the rooms and owners linked to one contact;
 * batch reads by room; and writes that insert, flag deleted or replace a user id in place. Paired
 * count and list methods take identical filters, so one set of arguments serves both. Some reads
 * switch their scope between bizId and corpId on a useAgent flag.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.wework.dto.RoomMemberQueryParams;
import com.syrizo.scrm.dal.wework.dto.WeworkChatroomDto;
import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;

import java.util.Collection;
import java.util.Date;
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

    /**
     * Takes RoomMemberQueryParams whole, so the SQL reads its properties directly.
     * getCountByCondition takes the same type; give both one object so the total matches the rows.
     */
    List<WeworkChatRoomRelation> getListByCondition(RoomMemberQueryParams params);

    int getCountByCondition(RoomMemberQueryParams params);

    /** 这些成员所在的群数 */
    int queryChatRoomCountByMembers(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);

    /** 客户所在的群 */
    List<WeworkRoomDto> queryContactAtRooms(@Param("corpId") String corpId, @Param("contactId") String contactId);

    /** 时间段内进这些群的人数（含已退群的）；endTime 为 null 时不限 */
    Integer queryJoinRoomCount(@Param("corpId") String corpId, @Param("roomIds") Collection<String> roomIds,
                               @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 时间段内退出这些群的人数，只算 joinStartTime 之后进群的；退群时间为成员记录删除时的 update_time */
    Integer queryQuitRoomCount(@Param("corpId") String corpId, @Param("roomIds") Collection<String> roomIds,
                               @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                               @Param("joinStartTime") Date joinStartTime);

    /** joinStartTime 之后进这些群的成员数：isDeleted 为 null 时不限是否已退群，name 按群昵称或名字模糊匹配 */
    int queryRoomMemberCount(@Param("corpId") String corpId, @Param("roomIds") Collection<String> roomIds,
                             @Param("isDeleted") Integer isDeleted, @Param("joinStartTime") Date joinStartTime,
                             @Param("name") String name);

    /** 同上，一页成员，最近进群的在前 */
    List<WeworkChatRoomRelation> queryRoomMemberList(@Param("corpId") String corpId, @Param("roomIds") Collection<String> roomIds,
                                                     @Param("isDeleted") Integer isDeleted, @Param("joinStartTime") Date joinStartTime,
                                                     @Param("name") String name, @Param("pageDto") PageDto pageDto);
    /** 客户在这些群里（未退群）的数目 */
    int queryContactJoinRoom(@Param("corpId") String corpId, @Param("contactId") String contactId,
                             @Param("roomIds") Collection<String> roomIds);

    /** 外部联系人所在(未退出)群的群主 */
    List<String> queryOwnerByContactId(@Param("corpId") String corpId, @Param("contactId") String contactId);

    /** 客户进过的群（含已退群的），最近进群的在前 */
    List<WeworkChatRoomRelation> queryListByContactId(@Param("corpId") String corpId, @Param("contactId") String contactId);

    /**
     * Returns a single String. It is null when no row matches, and MyBatis throws
     * TooManyResultsException if the SQL returns several rows.
     */
    String queryRoomOwner(@Param("corpId") String corpId, @Param("weworkRoomId") String weworkRoomId);
    int batchInsert(java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation> list);
    /** 群的未删除成员 */
    java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation> queryRoomMembers(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkRoomId") String weworkRoomId);
    /**
     * Returns a Set of member ids for one room, so repeated ids come back once and order carries
     * no meaning. queryRoomMembers returns the full rows instead.
     */
    java.util.Set<String> queryRoomMemberIds(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkRoomId") String weworkRoomId);
    /**
     * Rows for every given room come back in one flat List. Callers that need per-room members
     * must group the rows by room id themselves.
     */
    java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation> batchQueryMembers(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkRoomIds") java.util.Collection<String> weworkRoomIds);
    /**
     * Flags rows by primary key. Unlike logicDeleteByIdsWithQuitScene, it stores no quitScene.
     */
    int logicDeleteByIds(@org.apache.ibatis.annotations.Param("ids") java.util.Collection<Long> ids);
    /** 逻辑删除并记下退群方式 */
    int logicDeleteByIdsWithQuitScene(@org.apache.ibatis.annotations.Param("ids") java.util.Collection<Long> ids, @org.apache.ibatis.annotations.Param("quitScene") Integer quitScene);
    /**
     * Has the same (corpId, weworkUserId, newUserId) shape as updateMemberId here, updateOwner in
     * WeworkChatRoomMapper and updateWeworkUserId in WeworkContactMobileMapper. Each is a separate
     * statement, so replacing one user id across all of them takes one call per method.
     */
    int updateInvitor(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId, @org.apache.ibatis.annotations.Param("newUserId") String newUserId);
    /**
     * Same arguments as updateInvitor, but a separate statement with its own SQL.
     */
    int updateMemberId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId, @org.apache.ibatis.annotations.Param("newUserId") String newUserId);
    /** 群中这些成员的关系；useAgent 为 1 时按商户查，否则按企业查 */
    List<WeworkChatRoomRelation> queryByRoomIdAndMemberId(@Param("useAgent") Integer useAgent, @Param("bizId") Long bizId,
                                                          @Param("corpId") String corpId, @Param("roomId") String roomId,
                                                          @Param("memberIds") Collection<String> memberIds);

    /** 这些群中未退群的外部联系人（客户）id */
    java.util.Set<String> selectMemberIdsByCorpIdAndRoomIds(@Param("corpId") String corpId, @Param("roomIds") Collection<String> roomIds);

    /** 成员在群中的关系是否已删除（退群）：0 在群中，1 已退群，没有关系时 null */
    Integer queryChatRoomStatus(@Param("corpId") String corpId, @Param("weworkRoomId") String weworkRoomId, @Param("memberId") String memberId);
}
