/*
 * Keeps the channel rows attached to a marketing plan in step with a requested channel list, and
 * reports on them. saveMarketingChannels splits the requested ids against the stored rows into
 * inserts, deletions and URL refreshes. The insert and refresh paths share createChannelUrl, which
 * fills one of three configured URL patterns with the row's generated num. When detailed UV
 * statistics are on, that link is passed through weworkOauthService.wrapUrl before it is stored.
 * queryPlanOfChannel groups channel names by plan, and getChannelList merges a plan's current and
 * removed channels with their PV, UV and added-friend counts.
 */
package com.syrizo.scrm.marketing.service.impl;

import cn.mirevo.scrm.page.auth.service.WeworkOauthService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.enums.StatisticType;
import com.syrizo.scrm.common.enums.SysChannelEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.dto.PlanChannelDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.marketing.dto.MarketingChannelDetailDto;
import com.syrizo.scrm.marketing.service.MarketingChannelService;
import com.syrizo.scrm.marketing.service.MarketingPlanStatisticService;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 活动渠道
 *
 */
@Service
public class MarketingChannelServiceImp implements MarketingChannelService {


    private static final Logger log = LoggerFactory.getLogger(MarketingChannelServiceImp.class);

    /**
     * 渠道活动短链格式化字符
     */
    @Value("${scrm.domain.protocol}" +
            "${scrm.domain.scrm-manager}" +
            "${marketing.url.format}")
    private String marketingPlanUrlFormat;

    /**
     * 区域活动短链格式化字符
     */
    @Value("${scrm.domain.protocol}" +
            "${scrm.domain.scrm-manager}" +
            "${region-plan.url.format}")
    private String regionPlanUrlFormat;

    /**
     * 房间活动短链格式化字符
     */
    @Value("${scrm.domain.protocol}" +
            "${scrm.domain.scrm-manager}" +
            "${room-plan.url.format}")
    private String roomPlanUrlFormat;

    @Resource
    private MarketingChannelMapper marketingChannelMapper;

    @Resource
    private MarketingPlanMapper marketingPlanMapper;

    @Resource
    private MarketingQrcodeMapper marketingQrcodeMapper;

    @Resource
    private ChannelMapper channelMapper;

    @Autowired
    private WeworkOauthService weworkOauthService;

    @Autowired
    private IdGen idGen;

    @Autowired
    private MarketingPlanStatisticService marketingPlanStatisticService;

    /**
     * Diffs the requested channel ids against the rows stored for the plan. Stored ids that were
     * not requested are deleted, stored ids that were requested are kept and get their URL
     * rebuilt, and the ids left over are inserted. Matched ids are removed from channelIds itself,
     * so the caller's list is changed. Example: stored 1,2,3 and requested [2,3,4] give delete
     * [1], update rows 2 and 3, and insert [4]. An empty or null request returns at once, so it
     * never clears a plan's channels.
     */
    @Override
    public void saveMarketingChannels(Long bizId, String corpId, Long userId, Long planId, List<Long> channelIds, Integer statisticType, PlanType planType) {
        if (CollectionUtils.isEmpty(channelIds)) {
            log.warn("saveMarketingChannels channels is null");
            return;
        }
        List<MarketingChannel> list = marketingChannelMapper.queryPlanOfChannel(corpId, planId);
        List<Long> insertChannels = Lists.newArrayList();
        List<Long> delChannels = Lists.newArrayList();
        List<MarketingChannel> updateChannels = Lists.newArrayList();

        for (MarketingChannel marketingChannel : list) {
            Long channelId = marketingChannel.getChannelId();
            if (!channelIds.contains(channelId)) {
                delChannels.add(channelId);
            } else {
                // channelId is a Long, so this calls remove(Object) and drops the first equal
                // element rather than an index. A duplicate id in the request leaves its second
                // copy to be inserted.
                channelIds.remove(channelId);
                updateChannels.add(marketingChannel);
            }
        }
        insertChannels.addAll(channelIds);

        // 插入渠道
        insertMarketingChannels(bizId, corpId, userId, planId, insertChannels, statisticType, planType);
        // 删除渠道
        delMarketingChannels(bizId, corpId, userId, planId, delChannels);
        // 更新渠道
        updateMarketingChannels(bizId, updateChannels, statisticType, planType);
    }

    /**
     * Builds one row per new channel id and writes them all in a single batch. Each row gets a
     * fresh num from idGen, and that num is also the value placed in the link, so it must be set
     * before the URL is built. Creator and updater are both userId, and isDeleted starts at 0.
     */
    public void insertMarketingChannels(Long bizId, String corpId, Long userId, Long planId, List<Long> channelIds, Integer statisticType, PlanType planType) {
        if (CollectionUtils.isEmpty(channelIds)) {
            return;
        }
        List<MarketingChannel> marketingChannels = Lists.newArrayList();
        for (Long channelId : channelIds) {
            MarketingChannel marketingChannel = new MarketingChannel();
            marketingChannel.setNum(idGen.getNum());
            marketingChannel.setBizId(bizId);
            marketingChannel.setCorpId(corpId);
            marketingChannel.setPlanId(planId);
            marketingChannel.setChannelId(channelId);
            if (statisticType == StatisticType.STATISTIC_UV_DETAIL.getValue()) {
                // With detailed UV statistics, the plain link and the num are handed to
                // weworkOauthService.wrapUrl and its return value is stored. For any other
                // statisticType the plain link is stored as is.
                String shortUrl = weworkOauthService.wrapUrl(bizId, corpId, createChannelUrl(marketingChannel.getNum(), planType), marketingChannel.getNum());
                marketingChannel.setUrl(shortUrl);
            } else {
                marketingChannel.setUrl(createChannelUrl(marketingChannel.getNum(), planType));
            }
            marketingChannel.setCreateBy(userId);
            marketingChannel.setCreateTime(new Date());
            marketingChannel.setUpdateBy(userId);
            marketingChannel.setUpdateTime(new Date());
            marketingChannel.setIsDeleted(0);
            marketingChannels.add(marketingChannel);
        }
        marketingChannelMapper.batchInsert(marketingChannels);
    }

    /**
     * Null or empty lists return without a mapper call. Long.valueOf makes the removal below call
     * remove(Object), not remove(int index), and it drops only the first -1.
     */
    public void delMarketingChannels(Long bizId, String corpId, Long userId, Long planId, List<Long> channelIds) {
        if (CollectionUtils.isEmpty(channelIds)) {
            return;
        }
        // 不删除 id 为 -1 的渠道
        channelIds.remove(Long.valueOf(-1L));
        // A list that held only -1, such as [-1], is empty at this point and needs no batch call.
        if (CollectionUtils.isEmpty(channelIds)) {
            return;
        }
        marketingChannelMapper.batchDel(bizId, corpId, planId, userId, channelIds);
    }

    /**
     * 更新数据库短链链接
     *
     * @param channelList 渠道列表
     * @param planType    活动类型
     */
    private void updateMarketingChannels(Long bizId, List<MarketingChannel> channelList, Integer statisticType, PlanType planType) {
        // Each kept row keeps its num, so its link is rebuilt from that same num under the current
        // planType and statisticType. The row is written back one at a time, and the corpId comes
        // from the stored row.
        for (MarketingChannel marketingChannel : channelList) {
            if (statisticType == StatisticType.STATISTIC_UV_DETAIL.getValue()) {
                String shortUrl = weworkOauthService.wrapUrl(bizId, marketingChannel.getCorpId(), createChannelUrl(marketingChannel.getNum(), planType), marketingChannel.getNum());
                marketingChannel.setUrl(shortUrl);
            } else {
                marketingChannel.setUrl(createChannelUrl(marketingChannel.getNum(), planType));
            }
            marketingChannelMapper.updateByPrimaryKey(marketingChannel);
        }
    }

    /**
     * Returns a map from plan id to that plan's channels. Each ChannelDto carries the channel num
     * as its id, plus its name. A plan with no visible channel is absent from the map rather than
     * mapped to an empty list.
     */
    @Override
    public Map<Long, List<ChannelDto>> queryPlanOfChannel(String corpId, List<Long> planIds, Integer showInnerChannel) {
        List<PlanChannelDto> marketingChannels = marketingChannelMapper.queryPlanChannels(corpId, planIds);
        Map<Long, List<ChannelDto>> result = new HashMap<>();
        for (PlanChannelDto planChannelDto : marketingChannels) {
            // 只显示公共渠道&不显示内部渠道
            if (!YnEnum.YES.getValue().equals(showInnerChannel)
                    && Objects.nonNull(SysChannelEnum.getInnerChannelByCode(planChannelDto.getNum()))) {
                // A null showInnerChannel counts as not YES, so rows whose num matches an inner
                // system channel are hidden unless YES is passed.
                continue;
            }
            Long planId = planChannelDto.getPlanId();
            ChannelDto channelDto = new ChannelDto();
            channelDto.setId(planChannelDto.getNum());
            channelDto.setName(planChannelDto.getName());
            // Appends to the plan's list, creating it the first time the plan is seen, so channel
            // order within a plan follows the mapper's row order.
            if (result.containsKey(planId)) {
                result.get(planId).add(channelDto);
            } else {
                List<ChannelDto> list = Lists.newArrayList();
                list.add(channelDto);
                result.put(planId, list);
            }
        }
        return result;
    }


    @Override
    public void delMarketingChannelOfPlan(Long bizId, String corpId, Long userId, Long planId) {
        marketingChannelMapper.delChannelOfPlan(bizId, corpId, userId, planId);
    }

    /**
     * 获取活动短链
     *
     * @param num      活动渠道编号
     * @param planType 活动类型：渠道活动、区域活动、房间活动
     * @return 活动短链
     */
    private String createChannelUrl(String num, PlanType planType) {
        // Picks the pattern by planType and fills its first MessageFormat argument with num. Each
        // pattern is the protocol, manager domain and a per-type format property, joined in that
        // order by the @Value on its field. Any other plan type, null included, throws a
        // PARAM_ERROR BusinessException.
        if (planType == PlanType.CHANNEL_PLAN) {
            return MessageFormat.format(marketingPlanUrlFormat, num);
        } else if (planType == PlanType.REGION_PLAN) {
            return MessageFormat.format(regionPlanUrlFormat, num);
        } else if (planType == PlanType.ROOM_PLAN) {
            return MessageFormat.format(roomPlanUrlFormat, num);
        } else {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动类型错误");
        }
    }

    @Override
    public MarketingChannel getMarketingChannel(String num) {
        // Matches on num alone; bizId and corpId are not part of this lookup.
        MarketingChannel marketingChannel = new MarketingChannel();
        marketingChannel.setNum(num);
        return marketingChannelMapper.selectOne(marketingChannel);
    }

    @Override
    public List<MarketingChannelDetailDto> getChannelList(BaseDto params) {
        log.info("getChannelList params: {}", params);
        // The id in params is the plan's num, not its database id. The plan is looked up under the
        // current user's bizId and corpId, and a missing, draft or deleted plan throws
        // BUSINESS_ERROR.
        String num = params.getId();
        if (StringUtils.isEmpty(num)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id不能是空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setBizId(bizId);
        marketingPlan.setCorpId(corpId);
        marketingPlan.setNum(num);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id参数不对");
        }
        if (marketingPlan.getIsDraft() == 1 || marketingPlan.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动是草稿或者已经被删除");
        }

        List<MarketingChannel> marketingChannels = marketingChannelMapper.queryPlanOfChannel(corpId, marketingPlan.getId());

        List<MarketingChannelDetailDto> result = Lists.newArrayList();

        //查询被删除的渠道ID
        Set<Long> planDelChannelIds = marketingChannelMapper.queryPlanDelChannelIds(corpId, marketingPlan.getId());

        // Returns early only when the plan has neither current nor removed channels. If only
        // removed ones exist, the rest still runs with an empty current list.
        if (CollectionUtils.isEmpty(marketingChannels) && CollectionUtils.isEmpty(planDelChannelIds)) {
            return result;
        }
        List<Long> planCurChannelIds = marketingChannels.stream().map(marketingChannel -> marketingChannel.getChannelId()).collect(Collectors.toList());

        // channelIds is the union of current and removed ids without repeats, current ones first.
        // For example, current [5,7] and removed {7,9} give [5,7,9]. This one list drives the
        // channel lookup and all three statistic queries.
        List<Long> channelIds = Lists.newArrayList(planCurChannelIds);
        for (Long channelId : planDelChannelIds) {
            if (!channelIds.contains(channelId)) {
                channelIds.add(channelId);
            }
        }

        List<Channel> channels = channelMapper.queryChannels(bizId, channelIds);

        // Keyed by channel id; Collectors.toMap throws IllegalStateException if two channels share
        // an id. Ids that queryChannels does not return are simply absent here.
        Map<Long, Channel> channelMap = channels.stream().collect(Collectors.toMap(channel -> channel.getId(), Function.identity()));

        // A statistic map may lack an id, and the loops below default any missing count to 0.
        Map<Long, Integer> channelPvMap = marketingPlanStatisticService.getPlanChannelPv(marketingPlan.getId(), channelIds);
        Map<Long, Integer> channelUvMap = marketingPlanStatisticService.getPlanChannelUv(marketingPlan.getId(), channelIds);
        Map<Long, Integer> channelAddFriendsMap = marketingPlanStatisticService.getPlanChannelAddFriends(marketingPlan.getId(), channelIds, corpId);

        Map<Long, String> channelQrcodeMap = Maps.newHashMap();
        // 二维码类型 2 为群活码
        if (marketingPlan.getQrcodeType() == 2) {
            // Maps each channel id to its group qrcode URL. A later qrcode for the same channel
            // overwrites an earlier one, and a channel with none gets a null short URL below.
            List<MarketingQrcode> qrcodeList = marketingQrcodeMapper.getPlanGroupQrcodeByPlanId(marketingPlan.getId());
            for (MarketingQrcode qrcode : qrcodeList) {
                channelQrcodeMap.put(qrcode.getChannelId(),qrcode.getQrCodeUrl());
            }
        }

        // Builds one row per current channel, with isDeleted 0 and the plan's qrcode type.
        for (MarketingChannel marketingChannel : marketingChannels) {
            Long channelId = marketingChannel.getChannelId();
            MarketingChannelDetailDto channelDetailDto = new MarketingChannelDetailDto();
            channelDetailDto.setId(marketingChannel.getNum());
            if (channelMap.get(channelId) != null) {
                channelDetailDto.setChannelId(channelMap.get(channelId).getNum());
                channelDetailDto.setChannelName(channelMap.get(channelId).getName());
            } else {
                // A channelId of -1 with a null name marks a channel id that queryChannels did not
                // return.
                channelDetailDto.setChannelId("-1");
                channelDetailDto.setChannelName(null);
            }
            // 活动渠道链接获取（如果是群活码，则返回渠道对应的群活码地址；否则，返回普通渠道活动链接）
            if (marketingPlan.getQrcodeType() == 2) {
                channelDetailDto.setShortUrl(channelQrcodeMap.get(channelId));
            } else {
                channelDetailDto.setShortUrl(marketingChannel.getUrl());
            }
            channelDetailDto.setPv(channelPvMap.getOrDefault(channelId, 0));
            channelDetailDto.setUv(channelUvMap.getOrDefault(channelId, 0));
            channelDetailDto.setAddFriendsCount(channelAddFriendsMap.getOrDefault(channelId, 0));
            channelDetailDto.setIsDeleted(0);
            channelDetailDto.setQrcodeType(marketingPlan.getQrcodeType());
            result.add(channelDetailDto);
        }

        // Removed channels that are current again were already listed above, so they are skipped.
        // The rest get isDeleted 1 and their counts, but no row num, short URL or qrcode type.
        // With the example above, only 9 is added here.
        for (Long channelId : planDelChannelIds) {
            if (planCurChannelIds.contains(channelId)) {
                continue;
            }
            MarketingChannelDetailDto channelDetailDto = new MarketingChannelDetailDto();
            channelDetailDto.setIsDeleted(1);
            if (channelMap.get(channelId) != null) {
                channelDetailDto.setChannelId(channelMap.get(channelId).getNum());
                channelDetailDto.setChannelName(channelMap.get(channelId).getName());
            } else {
                channelDetailDto.setChannelId("-1");
                channelDetailDto.setChannelName(null);
            }
            channelDetailDto.setPv(channelPvMap.getOrDefault(channelId, 0));
            channelDetailDto.setUv(channelUvMap.getOrDefault(channelId, 0));
            channelDetailDto.setAddFriendsCount(channelAddFriendsMap.getOrDefault(channelId, 0));
            result.add(channelDetailDto);
        }

        return result;
    }

    @Override
    public Long getBizIdByNum(String marketingChannelNum) {
        // A blank num returns null without touching the mapper, so callers must handle a null
        // result.
        log.info("getBizIdByNum,marketingChannelNum:{}", marketingChannelNum);
        if (org.apache.commons.lang3.StringUtils.isBlank(marketingChannelNum)) {
            log.warn("getBizIdByNum,marketingChannelNum is null");
            return null;
        }
        return marketingChannelMapper.selectBizIdByNum(marketingChannelNum);
    }
}
