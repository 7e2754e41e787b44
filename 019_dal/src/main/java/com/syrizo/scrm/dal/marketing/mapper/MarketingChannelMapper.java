/*
 * MyBatis mapper for the rows that tie a marketing plan to its channels, adding plan-scoped
 * queries to the single-table CRUD inherited from the tk.mybatis Mapper. Most queries filter by
 * corpId plus one plan id or a collection of plan ids. Paged lists take a PageDto and come with
 * count methods that take the same filters, so a caller can count first to size the page and then
 * fetch it. Writes are a batch insert and deletes that take the operating userId, and lookups by
 * num resolve a plan channel from its number.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.dto.ChannelListItemDto;
import com.syrizo.scrm.dal.marketing.dto.PlanChannelDto;
import com.syrizo.scrm.dal.marketing.dto.RoomPlanChannelResp;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingChannelMapper extends Mapper<MarketingChannel> {
    /**
     * Rows of every plan under the given corpId; unlike the plan queries below, it takes no plan
     * id.
     */
    List<MarketingChannel> queryMarketingChannelByCorpId(@Param("corpId") String corpId);

    /** 计划的渠道（未删除） */
    List<MarketingChannel> queryPlanOfChannel(@Param("corpId") String corpId, @Param("planId") Long planId);

    /**
     * Inserts all given rows in one mapped statement and returns the affected row count.
     */
    int batchInsert(@Param("list") List<MarketingChannel> list);

    /**
     * Removes only the listed channelIds from one plan, scoped by bizId and corpId; userId is
     * passed along as the operator, and the result is the number of rows changed.
     */
    int batchDel(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("planId") Long planId,
                 @Param("userId") Long userId, @Param("channelIds") Collection<Long> channelIds);

    /** 各计划关联的渠道（未删除）：渠道编号、名称，计划渠道的链接 */
    List<PlanChannelDto> queryPlanChannels(@Param("corpId") String corpId, @Param("planIds") Collection<Long> planIds);

    /** 删除计划的全部渠道 */
    int delChannelOfPlan(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("userId") Long userId,
                         @Param("planId") Long planId);

    /** 计划删掉过的渠道 id */
    Set<Long> queryPlanDelChannelIds(@Param("corpId") String corpId, @Param("planId") Long planId);

    /**
     * Resolves the bizId of the plan channel numbered num, with no corp filter; null when no row
     * matches.
     */
    Long selectBizIdByNum(@Param("num") String num);

    /** 这些计划的渠道（未删除） */
    List<MarketingChannel> queryPlanOfChannels(@Param("corpId") String corpId, @Param("planIds") Collection<Long> planIds);

    /** 计划的某个渠道（未删除） */
    MarketingChannel queryPlanChannelInfo(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("channelId") Long channelId);

    /** 同 queryPlanChannelInfo，不限企业 */
    MarketingChannel selectByPlanIdAndChannelId(@Param("planId") Long planId, @Param("channelId") Long channelId);

    /** 计划的渠道（未删除）数，name 模糊匹配渠道名称 */
    int queryPlanChannelCount(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("name") String name);

    /** 计划的渠道（未删除），先加的在前；默认渠道（-1）的名称为空 */
    List<ChannelListItemDto> queryPlanChannelList(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                  @Param("name") String name, @Param("pageDto") PageDto pageDto);

    /** 计划所属商户还没关联到计划的渠道（未删除）数 */
    int queryPlanRemainChannelCount(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("name") String name);

    /**
     * Page of channels not yet tied to the plan, with the same corpId, planId and name filters as
     * queryPlanRemainChannelCount so the two agree on the total.
     */
    List<Channel> queryPlanRemainChannelList(@Param("corpId") String corpId, @Param("planId") Long planId,
                                             @Param("name") String name, @Param("pageDto") PageDto pageDto);

    /** 编号对应的计划渠道（含已删除的） */
    MarketingChannel getByNum(@Param("num") String num);

    /** 计划的渠道（未删除）：id 为渠道 id，默认渠道（-1）的 num、name 为空；先加的在前 */
    List<Channel> queryChannelsOfPlan(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("pageDto") PageDto pageDto);

    /**
     * Counts the plan's channels for corpId and planId, the same two filters that
     * queryChannelsOfPlan takes.
     */
    int countPlanChannels(@Param("corpId") String corpId, @Param("planId") Long planId);

    /** 计划当前（未删除）渠道的渠道 id，含 -1 */
    Set<Long> queryPlanCurChannelIds(@Param("corpId") String corpId, @Param("planId") Long planId);

    /** 一页计划渠道（未删除），name 模糊匹配渠道名称：num 为计划渠道编号，name 为渠道名（-1 渠道为空） */
    List<PlanChannelDto> queryPlanOfChannelList(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                @Param("name") String name, @Param("pageDto") PageDto pageDto);

    /** 群活动（未删除）默认渠道（-1）数：活动名模糊匹配，userIds 创建；为 null 的条件不参与 */
    int queryPlanDefaultChannelCount(@Param("corpId") String corpId, @Param("name") String name,
                                     @Param("userIds") Collection<Long> userIds);

    /**
     * Page of the default channels of group activities, with the same null-skipping filters as
     * queryPlanDefaultChannelCount, returned as RoomPlanChannelResp rows.
     */
    List<RoomPlanChannelResp> queryPlanDefaultChannelList(@Param("corpId") String corpId, @Param("name") String name,
                                                          @Param("userIds") Collection<Long> userIds,
                                                          @Param("pageDto") PageDto pageDto);
}
