/*
 * Attaches channels to room-plan marketing plans and lists the channels a plan has and does not
 * yet have. Each entry point looks the plan up by its public num and stops if no room plan
 * matches; addRelate also stops if the plan is deleted. addRelate turns channel nums into internal
 * ids and passes them to addRoomPlanChannels. That method drops ids the plan already has and
 * inserts one MarketingChannel row, with its own URL, for each id that is left. list and
 * remainChannelList, when given a PageDto, set its total count before fetching that page.
 */
package com.syrizo.scrm.roomplan.service.impl;

import cn.mirevo.scrm.page.auth.service.OauthService;

import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.enums.StatisticType;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.dto.PlanChannelDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.friendfission.dto.RelateChannelRes;
import com.syrizo.scrm.roomplan.dto.RoomPlanChannelDto;
import com.syrizo.scrm.roomplan.service.RoomPlanChannelService;
import com.syrizo.scrm.system.service.ChannelService;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class RoomPlanChannelServiceImpl implements RoomPlanChannelService {
    private static final Logger log = LoggerFactory.getLogger(RoomPlanChannelServiceImpl.class);

    /**
     * Built by joining three properties, this string is used as a MessageFormat pattern, and each
     * new link's num is passed to it as argument 0.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${room-plan.url.format}")
    private String roomPlanUrlFormat;

    @Resource
    private MarketingPlanMapper marketingPlanMapper;

    @Resource
    private MarketingChannelMapper marketingChannelMapper;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private OauthService oauthService;

    @Autowired
    private IdGen idGen;

    /**
     * The lookup, the filtering of existing links and the batch insert all run in one transaction,
     * so a failure in the insert leaves no partial set of links.
     */
    @Override
    @Transactional
    public void addRelate(RelateChannelRes relateChannelRes) {
        log.info("add relate params: {}", relateChannelRes);

        if (relateChannelRes == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        relateChannelRes.checkParams();

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();

        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(relateChannelRes.getId());
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);

        // A missing, deleted or non-room plan ends the call quietly with only a log line, so the
        // caller cannot tell it apart from success.
        if (marketingPlan == null) {
            log.info("room plan is not exist");
            return;
        }

        if (marketingPlan.getIsDeleted() == 1) {
            log.info("room plan status error");
            return;
        }

        if (marketingPlan.getType() != PlanType.ROOM_PLAN.getValue()) {
            log.info("is not room plan type");
            return;
        }

        Long planId = marketingPlan.getId();

        // The caller sends public channel nums, and the link rows store internal ids.
        // addRoomPlanChannels later mutates this list with removeAll, so the list it returns must
        // be modifiable.
        List<Long> channelIdList = channelService.getChannelIdByNum(relateChannelRes.getChannelIds());


        // The plan's stats type is passed along because it decides whether each link URL is
        // wrapped by OauthService.
        addRoomPlanChannels(bizId, corpId, userId, planId, channelIdList, marketingPlan.getStatsType());
    }

    @Override
    public List<RoomPlanChannelDto> list(BaseDto baseDto) {
        log.info("room plan channel list params: {}", baseDto);

        if (baseDto == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }

        if (StringUtils.isEmpty(baseDto.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(baseDto.getId());
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);

        // Unlike addRelate, this lookup does not check the deleted flag. A missing or non-room
        // plan gives null, not an empty list, so callers must check for null.
        if (marketingPlan == null || marketingPlan.getType() != PlanType.ROOM_PLAN.getValue()) {
            log.info("room plan is not exist");
            return null;
        }

        Long planId = marketingPlan.getId();

        // The count is written into the same PageDto that the page query receives next, so the
        // caller gets both the total and the page from one object.
        if (baseDto.getPageDto() != null) {
            int total = marketingChannelMapper.queryPlanChannelCount(corpId, planId, baseDto.getName());
            baseDto.getPageDto().setCount(total);
        }

        List<PlanChannelDto> channelList = marketingChannelMapper.queryPlanOfChannelList(corpId, planId, baseDto.getName(), baseDto.getPageDto());
        List<RoomPlanChannelDto> result = Lists.newArrayListWithCapacity(channelList.size());
        for (PlanChannelDto itemDto : channelList) {
            RoomPlanChannelDto dto = new RoomPlanChannelDto();
            // The id sent back is the num from the PlanChannelDto row, not an internal database
            // id.
            dto.setId(itemDto.getNum());
            dto.setChannelName(itemDto.getName());
            // A channel id of -1 has no normal channel name, so a fixed display name is used
            // instead.
            if(itemDto.getChannelId() == -1) {
                dto.setChannelName("企业微信");
            }
            dto.setUrl(itemDto.getUrl());
            result.add(dto);
        }

        return result;
    }

    @Override
    public List<ChannelDto> remainChannelList(BaseDto baseDto) {
        log.info("room plan remain channel params: {}", baseDto);

        if (baseDto == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }

        if (StringUtils.isEmpty(baseDto.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(baseDto.getId());
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);

        if (marketingPlan == null || marketingPlan.getType() != PlanType.ROOM_PLAN.getValue()) {
            log.info("room plan is not exist");
            return null;
        }

        Long planId = marketingPlan.getId();

        // As in list, the count is taken with the same corp, plan and name filter as the page
        // query, so the total matches the rows being paged.
        if (baseDto.getPageDto() != null) {
            PageDto pageDto = baseDto.getPageDto();
            int total = marketingChannelMapper.queryPlanRemainChannelCount(corpId, planId, baseDto.getName());
            pageDto.setCount(total);
        }

        List<Channel> list = marketingChannelMapper.queryPlanRemainChannelList(corpId, planId, baseDto.getName(), baseDto.getPageDto());

        List<ChannelDto> result = Lists.newArrayListWithCapacity(list.size());
        for (Channel channel : list) {
            ChannelDto channelDto = new ChannelDto();
            // The public channel num is exposed as the id, which matches what addRelate expects as
            // a channel id.
            channelDto.setId(channel.getNum());
            channelDto.setName(channel.getName());
            result.add(channelDto);
        }

        return result;
    }

    /**
     * Any id in channelIds that is already linked to the plan is skipped. For example, with
     * channelIds [3, 5, 7] and an existing link to 5, only 3 and 7 are inserted. Duplicates inside
     * channelIds are not collapsed, so [3, 3] with no existing links inserts two rows.
     */
    @Override
    public void addRoomPlanChannels(Long bizId, String corpId, Long userId, Long planId, List<Long> channelIds, Integer statisticType) {
        if (CollectionUtils.isEmpty(channelIds)) {
            log.warn("saveMarketingChannels channels is null");
            return;
        }

        List<MarketingChannel> list = marketingChannelMapper.queryPlanOfChannel(corpId, planId);
        List<Long> curChannelIds = list.stream().map(it -> it.getChannelId()).collect(Collectors.toList());
        // This changes the caller's list in place. It fails on an unmodifiable list.
        channelIds.removeAll(curChannelIds);
        insertMarketingChannels(bizId, corpId, userId, planId, channelIds, statisticType);
    }

    private void insertMarketingChannels(Long bizId, String corpId, Long userId,
                                         Long planId, List<Long> channelIds, Integer statisticType) {
        // This check is needed again because removeAll can empty the list when every channel is
        // already linked, and then batchInsert is never called with an empty list.
        if (CollectionUtils.isEmpty(channelIds)) {
            return;
        }
        List<MarketingChannel> marketingChannels = Lists.newArrayList();

        for (Long channelId: channelIds) {
            MarketingChannel marketingChannel = new MarketingChannel();
            // The num has to be set before the URL is built, because the URL includes it.
            marketingChannel.setNum(idGen.getNum());
            marketingChannel.setBizId(bizId);
            marketingChannel.setCorpId(corpId);
            marketingChannel.setPlanId(planId);
            marketingChannel.setChannelId(channelId);
            String url = MessageFormat.format(roomPlanUrlFormat, marketingChannel.getNum());
            // For the UV-detail statistic type the plain URL is passed through
            // OauthService.wrapUrl for the business, and the link stores the result. For any other
            // type it stores the plain URL.
            if (statisticType == StatisticType.STATISTIC_UV_DETAIL.getValue()) {
                String shortUrl = oauthService.wrapUrl(bizId, url);
                marketingChannel.setUrl(shortUrl);
            } else {
                marketingChannel.setUrl(url);
            }
            marketingChannel.setCreateBy(userId);
            marketingChannel.setCreateTime(new Date());
            marketingChannel.setUpdateBy(userId);
            marketingChannel.setUpdateTime(new Date());
            marketingChannel.setIsDeleted(0);
            marketingChannels.add(marketingChannel);
        }
        // All rows go to the database in one batch call after the loop, so no row is written if
        // building a URL fails partway through.
        marketingChannelMapper.batchInsert(marketingChannels);
    }

}
