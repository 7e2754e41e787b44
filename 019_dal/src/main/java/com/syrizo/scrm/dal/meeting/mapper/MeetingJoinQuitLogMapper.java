/*
 * Defines data access for room entry and exit logs. tk.mybatis supplies generic CRUD, and each
 * declared method runs a statement defined outside this interface, bound to its @Param names or to
 * a parameter object. Queries split visitors into customers (contact_id set) and members
 * themselves (contact_id empty), count joins per meeting, per room user or per channel, and find
 * each user's latest log. List screens use count-plus-page pairs that take the same filters: the
 * count gives the total and the page method gives the rows. Map-returning methods are keyed as
 * their comments state.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.meeting.dto.MeetingForwardInfo;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Paging comes in two forms here: most methods take a PageDto, while queryCustomerJoinMeeting
 * takes a raw offset and limit, so callers must supply whichever one the method expects.
 */
public interface MeetingJoinQuitLogMapper extends Mapper<MeetingJoinQuitLog> {
    /**
     * Filters by corpId and the PageDto alone, with no meeting or biz parameter.
     */
    List<MeetingJoinQuitLog> meetingLogPage(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);

    /** 这些会议里客户(contact_id 非空)的进出记录: 会议 id、成员编号、客户 id */
    List<MeetingJoinQuitLog> queryExternalUserNumByMeetingId(@Param("bizId") Long bizId,
            @Param("meetingIds") Collection<Long> meetingIds);

    /** 这些会议里成员(contact_id 为空)的进出记录: 会议 id、成员编号 */
    List<MeetingJoinQuitLog> queryUserNumByMeetingId(@Param("bizId") Long bizId, @Param("meetingIds") Collection<Long> meetingIds);

    /** 会议 id -> 入会人数(不同的百家云用户); weworkUserNum 非空时只算该成员邀约的 */
    @MapF2F
    Map<Long, Integer> queryMeetingAndJoinCount(@Param("meetingIds") Collection<Long> meetingIds,
            @Param("weworkUserNum") String weworkUserNum, @Param("bizId") Long bizId);

    /** 会议的入会人数(按 param 过滤) */
    int queryByMeetingIdCount(QueryJoinMeetingParam param);

    /** 会议的入会人员: 每个百家云用户取最近一条进出记录, 分页 */
    List<MeetingJoinQuitLog> queryByMeetingId(QueryJoinMeetingParam param);

    /** 该百家云用户在会议的全部进出记录, 按进入时间倒序 */
    List<MeetingJoinQuitLog> queryLogList(@Param("corpId") String corpId, @Param("roomId") String roomId,
            @Param("bjyNumber") String bjyNumber, @Param("meetingId") Long meetingId);

    /** 这些明细(成员 + 客户)在会议的进出记录 */
    List<MeetingJoinQuitLog> queryLogByUserNumAndContactId(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("details") List<MeetingSendDetail> details);

    /** 这些成员自己(contact_id 为空)在会议的进出记录 */
    List<MeetingJoinQuitLog> queryLogByUserNum(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("weworkUserNums") Collection<String> weworkUserNums);

    /** 百家云用户编号 -> 在会议的进出次数 */
    @MapF2F
    Map<String, Integer> queryMeetingAndBjyNums(@Param("bizId") Long bizId, @Param("bjyNumbers") Collection<String> bjyNumbers,
            @Param("meetingId") Long meetingId);

    /**
     * 这些记录的成员 + 客户的转发次数: 同一成员 + 客户的邀约链接进来的其他百家云用户数
     */
    List<MeetingForwardInfo> queryTransferCount(@Param("bizId") Long bizId, @Param("logs") List<MeetingJoinQuitLog> logs,
            @Param("meetingId") Long meetingId);

    /** 会议的进出记录, 按成员、客户 id、百家云用户过滤, 按进入时间倒序分页 */
    List<MeetingJoinQuitLog> queryCustomerJoinMeeting(@Param("meetingId") Long meetingId, @Param("weworkUserNum") String weworkUserNum,
            @Param("contactId") String contactId, @Param("bjyNumber") String bjyNumber, @Param("offset") Integer offset,
            @Param("limit") Integer limit);

    /**
     * The total for queryCustomerJoinMeeting: same four filters without offset and limit, so its
     * count matches the rows paging walks through. A filter added to one must be added to the
     * other.
     */
    int getCustomerJoinMeetingCount(@Param("meetingId") Long meetingId, @Param("weworkUserNum") String weworkUserNum,
            @Param("contactId") String contactId, @Param("bjyNumber") String bjyNumber);

    /** 经成员邀约的该客户链接进入会议的记录数 */
    int countByContact(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId, @Param("weworkUserNum") String weworkUserNum,
            @Param("contactId") String contactId);

    /**
     * The page side of countByContact, with the same biz, meeting, member and contact filters; the
     * PageDto sets the window.
     */
    List<MeetingJoinQuitLog> queryByContact(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("weworkUserNum") String weworkUserNum, @Param("contactId") String contactId, @Param("pageDto") PageDto pageDto);

    /** 经成员(不带客户)的链接进入会议的记录数 */
    int countInternalByContact(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("weworkUserNum") String weworkUserNum);

    /**
     * The page side of countInternalByContact, taking the same biz, meeting and member filters
     * plus a PageDto; keep the two in step so totals match pages.
     */
    List<MeetingJoinQuitLog> queryInternalByContact(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("weworkUserNum") String weworkUserNum, @Param("pageDto") PageDto pageDto);

    /** 这些百家云用户在会议的最近一条进出记录(每个用户一条) */
    List<MeetingJoinQuitLog> queryJoinQuitLogByNumbers(@Param("bizId") Long bizId, @Param("bjyNumbers") Collection<String> bjyNumbers,
            @Param("meetingId") Long meetingId);

    /** 客户(contactId 或进直播间的手机号)在这些会议的进出记录, 按进入时间倒序 */
    List<MeetingJoinQuitLog> queryLogListBy(@Param("corpId") String corpId, @Param("contactId") String contactId,
            @Param("mobile") String mobile, @Param("meetingIds") Collection<Long> meetingIds);

    /** 经该渠道进入会议的人数 */
    Long queryCountByChannelId(@Param("meetingId") Long meetingId, @Param("channelId") Long channelId);
}
