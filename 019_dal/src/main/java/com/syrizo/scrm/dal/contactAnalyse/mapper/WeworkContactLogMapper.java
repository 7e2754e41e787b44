/*
 * Queries wework_contact_log, the history of contact adds and deletes, for attribution and
 * statistics. It answers which channel, plan, radar or state brought a contact, gives counts per
 * member, plan, channel or contact, and returns paged listings per member or per plan.
 * Map-returning methods carry MapF2F and are keyed by contact id, member number, plan id or
 * channel id. Count queries and their page queries take the same parameter object, so a total and
 * its pages share the same filters.
 */
package com.syrizo.scrm.dal.contactAnalyse.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.contactAnalyse.dto.ChannelInfo;
import com.syrizo.scrm.dal.contactAnalyse.dto.NewFriendLogParams;
import com.syrizo.scrm.dal.contactAnalyse.dto.PlanChannelIdDto;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.marketing.dto.PlanAddFriendLogDto;
import com.syrizo.scrm.dal.marketing.dto.PlanAddFriendLogParams;
import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Declares no write methods of its own, so inserts and updates go through the generic Mapper
 * operations.
 */
public interface WeworkContactLogMapper extends Mapper<WeworkContactLog> {
    /** contactId -> 加好友记录数 */
    @MapF2F
    Map<String, Integer> queryContactLogCountMap(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /** 成员 weworkUserNum 经渠道 channelId 添加的客户 */
    Set<String> selectContactIdsByQueryParams(ContactQueryParams queryParams);
    /** 成员 weworkUserNum 加这些客户的带渠道的日志，每个客户取最近一条 */
    List<WeworkContactLog> selectByCorpIdContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds, @Param("weworkUserNum") String weworkUserNum);
    /** 成员编号 -> 时间段内新加的客户数；weworkUserNums 为空时不限成员 */
    @MapF2F
    Map<String, Integer> queryAddExternalStatisticMap(@Param("corpId") String corpId, @Param("startTime") Date startTime,
                                                      @Param("endTime") Date endTime, @Param("weworkUserNums") Collection<String> weworkUserNums);
    /** 成员编号 -> 时间段内流失的客户数 */
    @MapF2F
    Map<String, Integer> queryDelExternalStatisticMap(@Param("corpId") String corpId, @Param("startTime") Date startTime,
                                                      @Param("endTime") Date endTime);
    /** 成员 weworkUserNum 添加客户时的渠道（最近一条带渠道的日志），没有时为 null */
    ChannelInfo queryChannelInfo(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum, @Param("contactId") String contactId);
    /** 这些客户的加好友日志，新的在前 */
    List<WeworkContactLog> queryListByContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /** 客户经雷达 marketingRadarId 的二维码加好友的最近一条日志，没有时为 null */
    WeworkContactLog isRadarAddFriend(@Param("corpId") String corpId, @Param("contactId") String contactId,
                                      @Param("marketingRadarId") Long marketingRadarId);
    /** 商户下时间段内删除客户的日志；weworkUserNums 为空时不限成员 */
    List<WeworkContactLog> queryDeletedByTime(@Param("bizId") Long bizId, @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                              @Param("weworkUserNums") Collection<String> weworkUserNums);
    /** 计划 id -> 计划带来的加好友数 */
    @MapF2F
    Map<Long, Integer> queryPlanAddFriends(@Param("planIds") Collection<Long> planIds, @Param("corpId") String corpId);
    /** 渠道 id -> 计划在该渠道带来的加好友数 */
    @MapF2F
    Map<Long, Integer> queryPlanChannelAddFriends(@Param("planId") Long planId, @Param("channelIds") Collection<Long> channelIds,
                                                  @Param("corpId") String corpId);
    /**
     * Counts the rows that queryPlanAddFriendList pages through, using the same
     * PlanAddFriendLogParams; because the return type is a primitive int, MyBatis throws if the
     * select yields no value.
     */
    int queryPlanAddFriendListCount(PlanAddFriendLogParams params);
    /** 计划带来的加好友，新的在前 */
    List<PlanAddFriendLogDto> queryPlanAddFriendList(PlanAddFriendLogParams params);
    /** 这些计划带来的加好友，新的在前 */
    List<PlanAddFriendLogDto> queryAddFriendsByPlanIds(@Param("planIds") Collection<Long> planIds, @Param("corpId") String corpId);

    /** 成员在计划里于时间段内加的好友数 */
    int queryAddExternalCount(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("startTime") Date startTime,
                              @Param("endTime") Date endTime, @Param("weworkUserNum") String weworkUserNum);

    /** 成员的加好友记录数，来源条件见 NewFriendLogParams */
    int countByWeworkUser(NewFriendLogParams params);

    /** 成员的一页加好友记录，新的在前 */
    List<WeworkContactLog> queryByWeworkUser(NewFriendLogParams params);

    /** 企业里带这个 state 且归属了活码计划的加好友记录数 */
    int queryContactStateCount(@Param("corpId") String corpId, @Param("state") String state);

    /** 成员经活码加好友的 计划id-渠道id 组合 */
    List<PlanChannelIdDto> queryWeworkUserPlanGroup(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum);

    /** 成员经 state 的二维码在时间段内加的好友数 */
    int getAddCountByWeworkUserState(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
                                     @Param("state") String state, @Param("startTime") Date startTime,
                                     @Param("endTime") Date endTime);

    /**
     * Returns a boxed Long, so the result is null when no row matches; MyBatis throws
     * TooManyResultsException if the query returns more than one row.
     */
    Long queryPlanId(@Param("corpId") String corpId, @Param("contactId") String contactId, @Param("weworkUserNum") String weworkUserNum);

    /**
     * Takes the member, contact, state and addTime of one add event and returns an int; a
     * primitive return type means the select must produce a value, because MyBatis cannot unbox
     * null.
     */
    int existAddLog(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum, @Param("contactId") String contactId, @Param("state") String state, @Param("addTime") Date addTime);

    /**
     * 由活码加来的好友记录（未删除的）：营销计划（编号）、营销类型、活码分组（编号）、添加时间、vip 成员（onlyVip 1 是，2 否）为条件
     */
    List<WeworkContactLog> searchByParams(com.syrizo.scrm.dal.contactAnalyse.dto.SearchContactLogParam param);

    /** 这些成员由这些营销计划（编号）加来的客户 id */
    Set<String> selectContactIdsByParams(@Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums,
                                         @Param("planNums") Collection<String> planNums);
}
