/*
 * Mapper for plan visit report rows. Visit counts (PV) and visitor counts (UV) are read per plan
 * for several plans, or per channel within one plan. queryUv returns one page of visitor uniqIds
 * with their visit counts, and queryUvCount gives the total for the same plan, channel and time
 * range. queryUvDetailList takes uniqIds, such as those from a queryUv page, and fetches each
 * visitor's latest report. updateReportLocation stores a region for one plan and uniqId.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.dto.PlanUvDetailDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingChannelReportMapper extends Mapper<MarketingChannelReport> {
    /**
     * Reads one page of the corp's report rows, the page being chosen by pageDto.
     */
    List<MarketingChannelReport> channelReportPage(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    /**
     * Updates the rows in list through one mapped statement and returns the affected count.
     */
    int batchUpdateCustomer(@Param("list") List<MarketingChannelReport> list);

    /** 计划 id -> 访问次数 */
    @MapF2F
    Map<Long, Integer> queryPlanPv(@Param("planIds") Collection<Long> planIds);

    /** 计划 id -> 访客数 */
    @MapF2F
    Map<Long, Integer> queryPlanUv(@Param("planIds") Collection<Long> planIds);

    /** 渠道 id -> 计划在该渠道的访问次数 */
    @MapF2F
    Map<Long, Integer> queryPlanChannelPv(@Param("planId") Long planId, @Param("channelIds") Collection<Long> channelIds);

    /** 渠道 id -> 计划在该渠道的访客数 */
    @MapF2F
    Map<Long, Integer> queryPlanChannelUv(@Param("planId") Long planId, @Param("channelIds") Collection<Long> channelIds);

    /** 时间段内计划的访客数；channelId 为 null 或 -1 时不限渠道 */
    int queryUvCount(@Param("planId") Long planId, @Param("channelId") Long channelId,
                     @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 一页访客：uniqId -> 访问次数，最近访问的在前 */
    @MapF2F
    Map<String, Integer> queryUv(@Param("planId") Long planId, @Param("channelId") Long channelId,
                                 @Param("startTime") Date startTime, @Param("endTime") Date endTime, @Param("pageDto") PageDto pageDto);

    /** 这些访客各自最近的一次上报 */
    List<PlanUvDetailDto> queryUvDetailList(@Param("planId") Long planId, @Param("channelId") Long channelId,
                                            @Param("uniqIds") Collection<String> uniqIds);

    /** 记下计划这个访客的地区 */
    int updateReportLocation(@Param("planId") Long planId, @Param("uniqId") String uniqId, @Param("region") String region);

    /** 计划 id -> 时间段内的访客数；时间为 null 时不限 */
    @MapF2F
    Map<Long, Integer> queryPlanUvCountMap(@Param("corpId") String corpId, @Param("planIds") Collection<Long> planIds,
                                           @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 时间段内计划的访客数；时间为 null 时不限 */
    Integer queryPlanUvCount(@Param("corpId") String corpId, @Param("planId") Long planId,
                             @Param("startTime") Date startTime, @Param("endTime") Date endTime);
}
