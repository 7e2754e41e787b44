/*
 * Stores live-room chat lines and derives "major customer" figures from them. A live-room user is
 * a major customer of a meeting when a student line contains a keyword that is linked to the
 * meeting and whose status is in keywordStatus. The count, list and hit queries all take that
 * keywordStatus filter, so a caller has to pass the same set to each of them for the totals to
 * agree with the rows. As in the other mappers, every list query has an int counterpart that drops
 * offset/limit.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.meeting.dto.MajorCustomerListRes;
import com.syrizo.scrm.dal.meeting.dto.MeetingKeywordHit;
import com.syrizo.scrm.dal.meeting.entity.MeetingRoomChatDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 直播间聊天记录；batchInsert 跳过同一会议、同一用户、同一时间、同一内容的已有记录
 */
public interface MeetingRoomChatDetailMapper extends Mapper<MeetingRoomChatDetail> {

    /** contactId 非空时只算该客户的 */
    int queryMeetingChatListCount(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId, @Param("contactId") String contactId);

    /** 按聊天时间倒序分页 */
    List<MeetingRoomChatDetail> queryMeetingChatList(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("contactId") String contactId, @Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * Because rows that already exist are skipped, re-importing one chat batch does not duplicate
     * lines. For example, a list of 5 lines of which 2 are already stored inserts 3 rows, so the
     * returned count can be smaller than list.size().
     */
    int batchInsert(@Param("list") List<MeetingRoomChatDetail> list);

    /**
     * 会议的重点客户数: 学员(user_role 0)发言内容包含会议关联(rel status 1)、状态在 keywordStatus 内的关键词的
     * 百家云用户数；会议 id -> 人数，没有重点客户的会议不在结果里
     */
    @MapF2F
    Map<Long, Integer> queryMajorCustomerCount(@Param("meetingIds") Collection<Long> meetingIds,
            @Param("keywordStatus") Collection<Integer> keywordStatus);

    /** 会议的重点客户数(同 queryMajorCustomerList 的条件); name 非空时按客户名称模糊匹配 */
    int queryMajorCustomerListCount(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("name") String name, @Param("keywordStatus") Collection<Integer> keywordStatus);

    /**
     * 会议的重点客户，每个百家云用户一行，按命中次数倒序；客户信息取自 meeting_customer_info，没有时取发言里的名称；
     * 发言数为该用户在会议的全部发言；weworkUserName 不填。offset/limit 为空时不分页
     */
    List<MajorCustomerListRes> queryMajorCustomerList(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("name") String name, @Param("keywordStatus") Collection<Integer> keywordStatus,
            @Param("offset") Integer offset, @Param("limit") Integer limit);

    /** 一个百家云用户在会议的关键词命中数(发言 x 关键词) */
    int queryKeywordHitCount(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("bjyNumber") String bjyNumber, @Param("keywordStatus") Collection<Integer> keywordStatus);

    /** 一个百家云用户在会议的关键词命中，按发言时间倒序；offset/limit 为空时不分页 */
    List<MeetingKeywordHit> queryKeywordHitList(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("bjyNumber") String bjyNumber, @Param("keywordStatus") Collection<Integer> keywordStatus,
            @Param("offset") Integer offset, @Param("limit") Integer limit);
}
