/*
 * Manages the channels attached to a friend-fission marketing plan for the logged-in user's corp.
 * It links channels to a plan, pages through linked and not-yet-linked channels, fetches a
 * channel's promotion link and QR code, and soft-deletes a link. Plans and links are looked up by
 * their public num, and their internal ids are then used for the mapper calls. Adding goes through
 * addFissionChannels, which drops channels already linked and hands the rest to
 * insertMarketingChannels, which builds one row per channel with a wrapped URL. Both writing paths
 * end by asking MarketingQrcodeService to queue the plan's unsynced QR codes to Kafka.
 */
package com.syrizo.scrm.friendfission.service.impl;

import cn.mirevo.scrm.page.auth.service.WeworkOauthService;

import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.enums.SysChannelEnum;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.dto.ChannelListItemDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.friendfission.dto.RelateChannelRes;
import com.syrizo.scrm.friendfission.dto.SpreadUrlDto;
import com.syrizo.scrm.friendfission.service.FissionChannelService;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;
import com.syrizo.scrm.system.service.ChannelService;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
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
public class FissionChannelServiceImpl implements FissionChannelService {
    private static final Logger log = LoggerFactory.getLogger(FissionChannelServiceImpl.class);

    /**
     * Joins three properties: protocol, manager domain and a MessageFormat pattern.
     * insertMarketingChannels fills argument 0 with each new channel's num, so any single quotes
     * in the pattern act as MessageFormat quoting, not literal text.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${friend-fission.url.format}")
    private String friendFissionUrlFormat;

    @Resource
    private MarketingPlanMapper marketingPlanMapper;
    @Resource
    private MarketingChannelMapper marketingChannelMapper;
    @Resource
    private MarketingQrcodeMapper marketingQrcodeMapper;
    @Autowired
    private ChannelService channelService;
    @Autowired
    private MarketingQrcodeService marketingQrcodeService;
    @Autowired
    private WeworkOauthService weworkOauthService;
    @Autowired
    private IdGen idGen;

    @Override
    @Transactional
    public void addRelate(RelateChannelRes params) {
        log.info("add relate params: {}", params);

        // 参数校验
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        params.checkParams();
        // Corp, biz and user all come from the session, so a plan num belonging to another corp
        // fails the lookup below.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();

        // 查询plan是否存在
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(params.getId());
        marketingPlan.setCorpId(corpId);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null) {
            log.info("fission plan is not exist");
            return;
        }
        if (marketingPlan.getIsDeleted() == 1) {
            log.info("fission plan status error");
            return;
        }
        if (marketingPlan.getType() != PlanType.FRIEND_FISSION_PLAN.getValue()) {
            log.info("is not friend fission plan type");
            return;
        }

        Long planId = marketingPlan.getId();
        // Converts public channel nums into internal ids, which are then compared with the ids
        // already stored for the plan.
        List<Long> channelIdList = channelService.getChannelIdByNum(params.getChannelIds());

        // 保存marketing_channel
        addFissionChannels(bizId, corpId, userId, planId, channelIdList);
        // QR codes are saved after the new channel rows are inserted, and the Kafka sync runs
        // last, once for the whole plan.
        marketingQrcodeService.saveMarketingQrcode(bizId, corpId, userId, planId, false);
        marketingQrcodeService.sendNotSyncQrCodeToKafka(planId);
    }

    @Override
    public List<ChannelListItemDto> list(BaseDto params) {
        log.info("fission channel list params: {}", params);
        // 参数校验
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (StringUtils.isEmpty(params.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        // 校验plan是否存在
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(params.getId());
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null ||marketingPlan.getType() != PlanType.FRIEND_FISSION_PLAN.getValue()) {
            log.info("fission plan is not exist");
            return null;
        }
        Long planId = marketingPlan.getId();

        // With a PageDto, the total is counted first and written into it, and the same object is
        // then passed on to the list query.
        if (params.getPageDto() != null) {
            int total = marketingChannelMapper.queryPlanChannelCount(corpId, planId, params.getName());
            params.getPageDto().setCount(total);
        }
        List<ChannelListItemDto> channelList = marketingChannelMapper.queryPlanChannelList(corpId, planId, params.getName(), params.getPageDto());
        List<ChannelListItemDto> result = Lists.newArrayListWithCapacity(channelList.size());
        for (ChannelListItemDto itemDto : channelList) {
            // Rows with no channel name get a fixed default label, so the client always has a name
            // to show.
            if (StringUtils.isEmpty(itemDto.getName())) {
                itemDto.setName("企业微信");
            }
            result.add(itemDto);
        }
        return result;
    }

    @Override
    public SpreadUrlDto getSpreadUrl(BaseDto params) {
        log.info("fission channel spread url params: {}", params);
        // 参数校验
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (StringUtils.isEmpty(params.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动渠道id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        MarketingChannel marketingChannel = new MarketingChannel();
        marketingChannel.setNum(params.getId());
        marketingChannel.setCorpId(corpId);
        marketingChannel = marketingChannelMapper.selectOne(marketingChannel);
        if (marketingChannel == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动渠道不存在");
        }
        SpreadUrlDto spreadUrlDto = new SpreadUrlDto();
        spreadUrlDto.setPlanPageUrl(marketingChannel.getUrl());
        MarketingQrcode qrcode = marketingQrcodeMapper.queryFriendFissionQrcode(marketingChannel.getPlanId(), marketingChannel.getChannelId());
        if (qrcode != null) {
            spreadUrlDto.setQrcodeUrl(qrcode.getQrCodeUrl());
        }
        return spreadUrlDto;
    }

    @Override
    @Transactional
    public void del(BaseDto params) {
        log.info("fission channel del params: {}", params);
        // 参数校验
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (StringUtils.isEmpty(params.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动渠道id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingChannel marketingChannel = new MarketingChannel();
        marketingChannel.setNum(params.getId());
        marketingChannel.setCorpId(userInfo.getCorpId());
        marketingChannel = marketingChannelMapper.selectOne(marketingChannel);
        if (marketingChannel == null || marketingChannel.getIsDeleted() == 1) {
            log.info("marketing channel not exists or deleted");
            return;
        }

        // isDeleted 1 marks the link as removed; the row stays, and the full entity just loaded is
        // written back by primary key with new update stamps.
        marketingChannel.setIsDeleted(1);
        marketingChannel.setUpdateTime(new Date());
        marketingChannel.setUpdateBy(userInfo.getId());
        marketingChannelMapper.updateByPrimaryKey(marketingChannel);

        // Only QR codes for this one channel in this plan are removed, then the plan's unsynced
        // codes are queued so downstream copies see the change.
        marketingQrcodeMapper.delMarketingQrcodeByChannel(userInfo.getId(), marketingChannel.getPlanId(), Lists.newArrayList(marketingChannel.getChannelId()));
        marketingQrcodeService.sendNotSyncQrCodeToKafka(marketingChannel.getPlanId());
    }

    @Override
    public List<ChannelDto> remainChannelList(BaseDto params) {
        log.info("fission remain channel params: {}", params);
        // 参数校验
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (StringUtils.isEmpty(params.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(params.getId());
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null) {
            log.info("fission plan is not exist");
            return null;
        }
        Long planId = marketingPlan.getId();

        if (params.getPageDto() != null) {
            PageDto pageDto = params.getPageDto();
            int total = marketingChannelMapper.queryPlanRemainChannelCount(corpId, planId, params.getName());
            pageDto.setCount(total);
        }
        List<Channel> list = marketingChannelMapper.queryPlanRemainChannelList(corpId, planId, params.getName(), params.getPageDto());
        List<ChannelDto> result = Lists.newArrayListWithCapacity(list.size());
        for (Channel channel : list) {
            ChannelDto channelDto = new ChannelDto();
            channelDto.setId(channel.getNum());
            // A num that maps to an inner SysChannelEnum entry is a system channel and is skipped.
            SysChannelEnum innerChannel = SysChannelEnum.getInnerChannelByCode(channel.getNum());
            if (Objects.nonNull(innerChannel)) {
                continue;
            }
            channelDto.setName(channel.getName());
            result.add(channelDto);
        }
        return result;
    }

    @Override
    public void addFissionChannels(Long bizId, String corpId, Long userId, Long planId, List<Long> channelIds){
        if(CollectionUtils.isEmpty(channelIds)){
            log.warn("saveMarketingChannels channels is null");
            return;
        }
        List<MarketingChannel> list = marketingChannelMapper.queryPlanOfChannel(corpId, planId);
        List<Long> curChannelIds = list.stream().map(it -> it.getChannelId()).collect(Collectors.toList());

        channelIds.removeAll(curChannelIds);

        insertMarketingChannels(bizId, corpId, userId, planId, channelIds);
    }

    /**
     * Builds one row per channel id and writes them all with a single batchInsert. Each row gets a
     * fresh num from idGen. That num goes into the URL pattern and is also passed to
     * weworkOauthService.wrapUrl, whose result is stored as the channel URL. wrapUrl runs once per
     * channel, all before anything is inserted.
     */
    private void insertMarketingChannels(Long bizId, String corpId, Long userId, Long planId, List<Long> channelIds){
        if(CollectionUtils.isEmpty(channelIds)){
            return;
        }
        List<MarketingChannel> marketingChannels = Lists.newArrayList();
        for(Long channelId:channelIds){
            MarketingChannel marketingChannel = new MarketingChannel();
            marketingChannel.setNum(idGen.getNum());
            marketingChannel.setBizId(bizId);
            marketingChannel.setCorpId(corpId);
            marketingChannel.setPlanId(planId);
            marketingChannel.setChannelId(channelId);
            String url = MessageFormat.format(friendFissionUrlFormat, marketingChannel.getNum());
            String shortUrl = weworkOauthService.wrapUrl(bizId, corpId, url, marketingChannel.getNum());
            marketingChannel.setUrl(shortUrl);
            marketingChannel.setCreateBy(userId);
            marketingChannel.setCreateTime(new Date());
            marketingChannel.setUpdateBy(userId);
            marketingChannel.setUpdateTime(new Date());
            marketingChannel.setIsDeleted(0);
            marketingChannels.add(marketingChannel);
        }
        marketingChannelMapper.batchInsert(marketingChannels);
    }

}
