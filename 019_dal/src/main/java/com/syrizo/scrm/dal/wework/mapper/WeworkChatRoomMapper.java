/*
 * Declares MyBatis statements over group chat rows (WeworkChatRoom), mostly scoped by corpId and
 * filtered by room ids or owner user ids, on top of tk.mybatis's inherited CRUD. Paged reads come
 * in pairs: a list method that takes a PageDto and a count method that takes the same filters
 * without it. To get a total that agrees with the pages, pass identical arguments to both. Methods
 * marked @MapF2F or @MapF2L return Maps keyed by a result column instead of row lists.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.annotations.MapF2L;
import com.syrizo.scrm.dal.wework.dto.ChatRoomListQuery;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkChatRoomMapper extends Mapper<WeworkChatRoom> {
    /**
     * Single-row lookup. MyBatis returns null when no row matches and throws
     * TooManyResultsException if the SQL yields more than one row for corpId and weworkRoomId.
     */
    WeworkChatRoom getWeworkChatRoom(@Param("corpId") String corpId, @Param("weworkRoomId") String weworkRoomId);

    /** 成员所在的、群名含 query 的群 */
    List<WeworkChatRoom> queryListByWeworkUserIdNameQuery(@Param("corpId") String corpId, @Param("bizId") Long bizId,
            @Param("weworkUserId") String weworkUserId, @Param("query") String query);

    int queryChatRoomCount(ChatRoomListQuery query);

    List<WeworkChatRoom> queryChatRoomList(ChatRoomListQuery query);

    /**
     * Returns one String. It is null when nothing matches bizId and weworkRoomId, and MyBatis
     * raises TooManyResultsException on several rows.
     */
    String queryOwnerByWeworkRoomId(@Param("bizId") Long bizId, @Param("weworkRoomId") String weworkRoomId);

    /** 这些成员中做了群主的 */
    Set<String> getOwnersByWeworkUserIds(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);

    /** 群主 -> 其群id */
    @MapF2L
    Map<String, List<String>> queryOwnerAndRoomIdsByOwner(@Param("corpId") String corpId, @Param("owners") Collection<String> owners);
    /** 企业下这些群id的群 */
    List<WeworkChatRoom> batchQueryChatRooms(@Param("corpId") String corpId, @Param("weworkRoomIds") Collection<String> weworkRoomIds);

    /** 这些群里名称含 name 的群；name 为空时不限 */
    List<WeworkChatRoom> queryChatRooms(@Param("corpId") String corpId, @Param("weworkRoomIds") Collection<String> weworkRoomIds,
                                        @Param("name") String name);

    /**
     * Returns full rows for the given owners. selectCountByCorpIdAndOwners and queryOwnerRoomCount
     * return only counts for the same corpId and owners inputs.
     */
    List<WeworkChatRoom> selectByCorpIdAndOwner(@Param("corpId") String corpId, @Param("owners") Collection<String> owners);
    int batchInsert(java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkChatRoom> list);
    /** 逻辑删除（解散） */
    int logicDeleteByIds(@org.apache.ibatis.annotations.Param("ids") java.util.Collection<Long> ids);
    /** 群主从旧 userid 换为新 userid */
    int updateOwner(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId, @org.apache.ibatis.annotations.Param("newUserId") String newUserId);
    /** 给定群主的、还没有增强版群 id（wework_digit_id）的群 */
    int selectNoDigitIdCount(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /**
     * Paged companion of selectNoDigitIdCount. It uses the same corpId and weworkUserIds, plus a
     * PageDto that picks one page of the rows the count totals.
     */
    java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkChatRoom> selectNoDigitIdList(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds, @org.apache.ibatis.annotations.Param("pageDto") com.syrizo.common.sqlbuilder.dto.PageDto pageDto);
    /** 群 id -> 群名 */
    @MapF2F
    Map<String, String> queryNameMap(@Param("corpId") String corpId, @Param("roomIds") Collection<String> roomIds);

    /** 企业中这些群（未解散的） */
    List<WeworkChatRoom> queryByChatRoomIds(@Param("corpId") String corpId, @Param("weworkRoomIds") Collection<String> weworkRoomIds);

    /** 这些群主的未解散的群；weworkRoomIds 不为 null 时只取其中的，按 pageDto 分页 */
    List<WeworkChatRoom> queryListByOwnersAndWeworkRoomIds(@Param("corpId") String corpId, @Param("owners") Collection<String> owners,
                                                           @Param("weworkRoomIds") Collection<String> weworkRoomIds,
                                                           @Param("pageDto") com.syrizo.common.sqlbuilder.dto.PageDto pageDto);

    /**
     * Count for queryListByOwnersAndWeworkRoomIds, with the same filters and no PageDto. Pass the
     * same owners and the same weworkRoomIds, including null when the list call used null, or the
     * total will not match the pages.
     */
    int queryCountByOwnersAndWeworkRoomIds(@Param("corpId") String corpId, @Param("owners") Collection<String> owners,
                                           @Param("weworkRoomIds") Collection<String> weworkRoomIds);

    /**
     * 未发送的群主的群与已发到的群（未解散的）；weworkRoomIds 不为 null 时只取其中的，按 pageDto 分页
     */
    List<WeworkChatRoom> queryListWhenSendStatusIsNull(@Param("corpId") String corpId, @Param("owners") Collection<String> owners,
                                                       @Param("sendWeworkRoomIds") Collection<String> sendWeworkRoomIds,
                                                       @Param("weworkRoomIds") Collection<String> weworkRoomIds,
                                                       @Param("pageDto") com.syrizo.common.sqlbuilder.dto.PageDto pageDto);

    /**
     * Count for queryListWhenSendStatusIsNull. It takes the same owners, sendWeworkRoomIds and
     * weworkRoomIds without the PageDto, and all three must match the list call for the total to
     * describe its rows.
     */
    int queryCountWhenSendStatusIsNull(@Param("corpId") String corpId, @Param("owners") Collection<String> owners,
                                       @Param("sendWeworkRoomIds") Collection<String> sendWeworkRoomIds,
                                       @Param("weworkRoomIds") Collection<String> weworkRoomIds);

    /** 群主 userid -> 他的未解散的群数 */
    @MapF2F
    Map<String, Integer> queryOwnerRoomCount(@Param("corpId") String corpId, @Param("owners") Collection<String> owners);

    /** 这些群主的未解散的群数 */
    int selectCountByCorpIdAndOwners(@Param("corpId") String corpId, @Param("owners") Collection<String> owners);

    /** 群名含 name 的群 id */
    Set<String> queryWeworkRoomIdsByName(@Param("corpId") String corpId, @Param("name") String name);

    /** 群发选群：符合条件的（群, 成员）数 */
    int searchChatRoomCount(com.syrizo.scrm.dal.wework.dto.SearchChatRoomParam param);

    /** 群发选群：符合条件的群与群里的成员（群主，或 notAdmin 不为 1 时也有管理员） */
    List<com.syrizo.scrm.dal.wework.dto.WeworkChatRoomUserDto> searchChatRoomList(com.syrizo.scrm.dal.wework.dto.SearchChatRoomParam param);
}
