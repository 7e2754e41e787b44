/*
 * Records each invitation from a member to a customer for a meeting, grouped by a mass-send task.
 * A detail starts unsent, and updateSendStatus flips it to sent once the task goes out. The count
 * queries then apply the type rules above. For example, 10 details of which 6 are sent, and 2 of
 * those 6 customers entered the room, give 10 expected, 6 actual and 4 not joined. List queries
 * are paired with int count queries that take the same filters without offset/limit.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.meeting.dto.QueryCustomSubscribeMeetingParam;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 会议邀约发送明细。通知人数的口径(type 见 MeetingCountType)：1-预计通知 为全部明细，
 * 2-实际通知 为已发送(send_status = 1)的明细，4-未入会 为已发送且该成员邀约的该客户没有进出直播间记录的明细
 */
public interface MeetingSendDetailMapper extends Mapper<MeetingSendDetail> {

    /** 群发任务发出后，把该会议该任务下成员发给客户的明细置为已发送 */
    int updateSendStatus(@Param("meetingId") Long meetingId, @Param("taskNum") String taskNum,
            @Param("weworkUserNum") String weworkUserNum, @Param("contactId") String contactId);

    /** 这些会议已发送的明细 */
    List<MeetingSendDetail> queryRemindByMeetingIds(@Param("bizId") Long bizId, @Param("meetingIds") Collection<Long> meetingIds);

    /** 发送给客户的会议 id(按最近发送倒序, 分页); 为空的条件不参与过滤 */
    List<Long> querySendDetailListByParams(@Param("meetingId") Long meetingId, @Param("weworkUserNum") String weworkUserNum,
            @Param("contactId") String contactId, @Param("taskNum") String taskNum, @Param("sendStatus") Integer sendStatus,
            @Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * Takes the filters of querySendDetailListByParams without offset/limit and returns an int.
     */
    int querySendDetailCountByParams(@Param("meetingId") Long meetingId, @Param("weworkUserNum") String weworkUserNum,
            @Param("contactId") String contactId, @Param("taskNum") String taskNum, @Param("sendStatus") Integer sendStatus);

    /** 会议 id -> 通知人数, type 1-预计 2-实际 */
    @MapF2F
    Map<Long, Integer> getRemindNumByIds(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("type") Integer type,
            @Param("meetingIds") Collection<Long> meetingIds);

    /**
     * Returns a Set, so a meeting that several details point to appears once.
     */
    Set<Long> queryCustomSubscribeMeetingIds(QueryCustomSubscribeMeetingParam param);

    /**
     * Unlike querySendDetailListByParams, this one takes a collection of meetings, has no paging
     * and returns whole detail rows rather than ids.
     */
    List<MeetingSendDetail> querySendDetailListByMeetingIds(@Param("meetingIds") Collection<Long> meetingIds,
            @Param("weworkUserNum") String weworkUserNum, @Param("contactId") String contactId, @Param("taskNum") String taskNum,
            @Param("sendStatus") Integer sendStatus);

    /**
     * Returns the total that goes with queryUnJoinRemindList for the same QueryJoinMeetingParam.
     */
    int queryUnJoinRemindListCount(QueryJoinMeetingParam param);

    /**
     * Rows behind the type 4 figure: sent details whose invited customer has no join or quit log.
     */
    List<MeetingSendDetail> queryUnJoinRemindList(QueryJoinMeetingParam param);

    /**
     * Returns the total that goes with queryRemindList for the same QueryJoinMeetingParam.
     */
    int queryRemindListCount(QueryJoinMeetingParam param);

    /**
     * Takes the same parameter object as queryUnJoinRemindList but has no not-joined condition in
     * its name or comment.
     */
    List<MeetingSendDetail> queryRemindList(QueryJoinMeetingParam param);

    /** 这些进出记录中，成员邀约的客户已发送过通知的明细 */
    List<MeetingSendDetail> queryRemindIdByLogs(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("logs") List<MeetingJoinQuitLog> logs);

    /** 这些明细(成员 + 客户)中已发送过通知的明细 */
    List<MeetingSendDetail> querySendListByUserNumAndContactId(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("details") List<MeetingSendDetail> details);

    /** 会议已邀请(已发送)的客户, 每个成员 + 客户一行 */
    List<MeetingSendDetail> queryInvitedCustomer(@Param("bizId") Long bizId, @Param("corpId") String corpId,
            @Param("meetingId") Long meetingId, @Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * Returns the total that goes with queryInvitedCustomer, counting one per member-plus-customer
     * pair.
     */
    int getInvitedCustomerCount(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("meetingId") Long meetingId);

    /** 按 param.type 的口径统计通知人数, weworkUserNum 非空时只算该成员的 */
    Integer getRemindNumByType(QueryJoinMeetingParam param);

    /**
     * Single-object return, so it gives null when nothing matches and MyBatis throws if the
     * meeting, member, customer and task match more than one row.
     */
    MeetingSendDetail querySendDetailByParams(@Param("meetingId") Long meetingId, @Param("weworkUserNum") String weworkUserNum,
            @Param("contactId") String contactId, @Param("taskNum") String taskNum);
}
