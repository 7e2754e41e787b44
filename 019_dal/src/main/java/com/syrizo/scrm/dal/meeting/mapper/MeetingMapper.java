/*
 * Gives access to meeting rows for the console list, the sidebar, pickers and the live-room
 * callbacks. Most reads are scoped by bizId and/or corpId, and they usually come in pairs: a row
 * query with offset/limit or pageDto, and an int query that takes the same filters without the
 * paging arguments. MyBatis binds each @Param value by name in the mapped statement, so renaming
 * one breaks the query. Methods whose only argument is QueryMeetingListParam expose that object's
 * properties directly. The update methods return the affected-row count, so 0 means no row matched
 * the given id.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.meeting.dto.QueryMeetingListParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingMapper extends Mapper<Meeting> {
    /**
     * Filters by enterprise id alone and takes no paging arguments, so it returns every row the
     * statement matches for that corpId.
     */
    List<Meeting> queryMeetingList(@Param("corpId") String corpId);
    /** 企业下这些会议的 id、num */
    List<Meeting> getNumsByMeetingIds(@Param("ids") Collection<Long> ids, @Param("corpId") String corpId);

    /** 百家云房间的直播 */
    List<Meeting> selectByRoomId(@Param("roomId") String roomId);

    /** 百家云房间的未删除的直播 */
    List<Meeting> selectByRoomIdUseMeeting(@Param("roomId") String roomId);

    /** 商户下该类型、标题包含 query 的会议(未删除)，按创建时间倒序；pageDto 为空时不分页 */
    List<Meeting> queryBDataOption(@Param("bizId") Long bizId, @Param("query") String query, @Param("type") Integer type,
            @Param("pageDto") PageDto pageDto);

    /**
     * Takes the filters of queryBDataOption without pageDto and returns an int instead of rows.
     */
    int queryBDataOptionCount(@Param("bizId") Long bizId, @Param("query") String query, @Param("type") Integer type);

    /**
     * Looks up several meetings of one merchant by their number strings rather than by numeric id.
     */
    List<Meeting> selectByNums(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);

    /**
     * Single-object return, so it gives null when no row matches and MyBatis throws if more than
     * one row does; it is not scoped by bizId.
     */
    Meeting selectByNum(@Param("num") String num);

    /** 企业下未删除的会议 */
    Meeting queryById(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("id") Long id);

    /** 这些 id 中标题包含 title 的会议 */
    List<Meeting> queryByIds(@Param("title") String title, @Param("bizId") Long bizId, @Param("corpId") String corpId,
            @Param("ids") Collection<Long> ids);

    /** 会议列表：按 param 的条件(创建人限定为 userIds)分页 */
    List<Meeting> queryByCondition(QueryMeetingListParam param);

    /**
     * Takes the same QueryMeetingListParam as queryByCondition and returns an int instead of rows.
     */
    int getCountByCondition(QueryMeetingListParam param);

    /** 会议列表：限定在 param.meetingIds 内，分页 */
    List<Meeting> queryByConditionForChargeUsers(QueryMeetingListParam param);

    /**
     * Takes the same QueryMeetingListParam as queryByConditionForChargeUsers and returns an int
     * instead of rows.
     */
    int queryByConditionForChargeUsersCount(QueryMeetingListParam param);

    /** userIds 创建或更新的、满足其余条件的会议 id */
    Set<Long> queryByConditionNoPagination(QueryMeetingListParam param);

    /**
     * Returns one Long per row, as the statement selects it; it is a List, so repeated creators
     * are not merged here.
     */
    List<Long> queryCreateBysByIds(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("ids") Collection<Long> ids);

    /** 侧边栏：共享给成员、或成员已给该客户发送过(任务 taskNum)的外部会议 */
    List<Meeting> querySideBarListBy(@Param("weworkUserNum") String weworkUserNum, @Param("contactId") String contactId,
            @Param("taskNum") String taskNum, @Param("bizId") Long bizId, @Param("corpId") String corpId,
            @Param("statusSet") Collection<Integer> statusSet, @Param("title") String title,
            @Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * Takes the filters of querySideBarListBy without offset/limit and returns an int.
     */
    int getCountSideBarBy(@Param("weworkUserNum") String weworkUserNum, @Param("contactId") String contactId,
            @Param("taskNum") String taskNum, @Param("bizId") Long bizId, @Param("corpId") String corpId,
            @Param("statusSet") Collection<Integer> statusSet, @Param("title") String title);

    /** 侧边栏：共享给成员的会议 */
    List<Meeting> querySideBarList(@Param("title") String title, @Param("weworkUserNum") String weworkUserNum,
            @Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * Takes the filters of querySideBarList without offset/limit and returns an int.
     */
    int getCountQuerySideBar(@Param("title") String title, @Param("weworkUserNum") String weworkUserNum,
            @Param("bizId") Long bizId, @Param("corpId") String corpId);

    /** 该用户在企业下创建的其他会议最近用过的日历 id */
    String selectByCorpIdAndCreateBy(@Param("corpId") String corpId, @Param("createBy") Long createBy,
            @Param("meetingId") Long meetingId);

    /**
     * Writes the calendar id and schedule id together onto one meeting by primary key.
     */
    int updateCalIdAndScheduleIdById(@Param("calId") String calId, @Param("scheduleId") String scheduleId, @Param("id") Long id);

    /**
     * updateBy is written with the status, so callers pass the acting user's id.
     */
    int updateStatusById(@Param("status") Integer status, @Param("id") Long id, @Param("updateBy") Long updateBy);

    /**
     * Despite the method name, the key is bound as id, so the statement matches on the meeting's
     * primary key.
     */
    int updatePlaybackUrlByMeetingId(@Param("playbackUrl") String playbackUrl, @Param("id") Long id);

    /** 可关联的会议：企业下 userIds 创建(为空时不限)、标题包含 title 的会议 */
    List<Meeting> queryMeetingsByParams(@Param("corpId") String corpId, @Param("title") String title,
            @Param("offset") Integer offset, @Param("limit") Integer limit, @Param("userIds") Collection<Long> userIds);

    /**
     * Takes the filters of queryMeetingsByParams without offset/limit and returns an int.
     */
    int getCountByAssociateParam(@Param("corpId") String corpId, @Param("title") String title,
            @Param("userIds") Collection<Long> userIds);

    /** 客户(按 contactId 或进直播间的手机号)进过的会议 */
    List<Meeting> queryCustomerJoinMeeting(@Param("bizId") Long bizId, @Param("corpId") String corpId,
            @Param("contactId") String contactId, @Param("mobile") String mobile);

    /** 换直播链接后改写会议信息；originMeetingUrl 为空时不改 */
    int updateMeeingInfo(@Param("meetingInfo") String meetingInfo, @Param("params") String params,
            @Param("inviteContent") String inviteContent, @Param("meetingUrl") String meetingUrl, @Param("corpId") String corpId,
            @Param("id") Long id, @Param("originMeetingUrl") String originMeetingUrl);

    /**
     * Sets only the isPrivate flag on one meeting by primary key.
     */
    int updatePrivate(@Param("id") Long id, @Param("isPrivate") Integer isPrivate);
}
