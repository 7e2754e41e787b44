/*
 * MyBatis mapper for reminder detail rows. It writes a reminder's details in bulk and removes them
 * per reminder, supports sending by listing due unsent rows and flagging them sent by id, and
 * answers meeting statistics by comparing reminded members with meeting join records.
 */
package com.syrizo.scrm.dal.remind.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.remind.entity.QyRemindDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QyRemindDetailMapper extends Mapper<QyRemindDetail> {
    /**
     * Inserts every row of the list in one statement and returns the affected row count.
     */
    int insertRemindDetails(@Param("list") List<QyRemindDetail> list);

    /**
     * Removes all details of one reminder within bizId.
     */
    int delRemindDetail(@Param("remindId") Long remindId, @Param("bizId") Long bizId);

    List<QyRemindDetail> getRemindDetail(@Param("remindId") Long remindId, @Param("bizId") Long bizId);

    /** 企业下到了发送时间、未发送的提醒明细 */
    List<QyRemindDetail> getRemindListBySendTime(@Param("corpId") String corpId);

    /**
     * Flags the given ids as sent within corpId, which takes them out of the unsent results of
     * getRemindListBySendTime.
     */
    int updateIsSendById(@Param("ids") Collection<Long> ids, @Param("corpId") String corpId);

    /** 提醒 id -> 预计提醒的成员数 */
    @MapF2F
    Map<Long, Integer> queryPredictRemindCount(@Param("remindIds") Collection<Long> remindIds, @Param("bizId") Long bizId);

    /** 提醒 id -> 已提醒的成员数 */
    @MapF2F
    Map<Long, Integer> queryRealRemindCount(@Param("remindIds") Collection<Long> remindIds, @Param("bizId") Long bizId);

    /** 这些提醒里发送状态为 isSend 的明细(每个提醒的每个成员一条): 提醒 id、成员编号 */
    List<QyRemindDetail> getRemindIdAndNums(@Param("remindIds") Collection<Long> remindIds, @Param("bizId") Long bizId,
            @Param("isSend") Integer isSend);

    /** 会议提醒(param.remindId)已提醒、却没进过会议(param.meetingId)的成员数 */
    int getUnJoinMemberCount(QueryJoinMeetingParam param);

    /**
     * Takes the same param as getUnJoinMemberCount and returns the member numbers; because the
     * result is a Set, duplicates collapse.
     */
    Set<String> getUnJoinMember(QueryJoinMeetingParam param);

    /** 会议提醒的成员数; param.isSend 为 1 时只算已提醒的 */
    int getRemindMemberCount(QueryJoinMeetingParam param);

    /**
     * Takes the same param as getRemindMemberCount and returns member numbers as a Set.
     */
    Set<String> getRemindMember(QueryJoinMeetingParam param);

    /** 这些进出记录里的成员中, 在该提醒里被提醒过的成员编号 */
    Set<String> queryUserNumsByLogs(@Param("bizId") Long bizId, @Param("remindId") Long remindId,
            @Param("logs") List<MeetingJoinQuitLog> logs);
}
