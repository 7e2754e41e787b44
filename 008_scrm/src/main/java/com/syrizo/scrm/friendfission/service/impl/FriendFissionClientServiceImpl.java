/*
 * Serves the customer-facing pages of an invite campaign, in which a customer brings in new
 * contacts to earn staged rewards. Most calls name the campaign by a channel number, resolve it to
 * a channel and a MarketingPlan, and reject plans that are deleted or still drafts. The current
 * user always comes from MpLoginUtil.getCurrentUser and is never a parameter. The read paths
 * (info, getInviteInfo, the two list methods, getBillBoard) report rank, stage progress, helpers
 * and posters. The write paths are getStageReward, which claims a stage reward against per-stage
 * received counts, and success. When an invitee scans an inviter's join code, success creates a
 * billboard, logs the add-friend event, raises the inviter's addCount, marks reached stages,
 * reminds the member and attaches tags, in that order.
 */
package com.syrizo.scrm.friendfission.service.impl;

import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import cn.mirevo.scrm.page.auth.utils.MpLoginUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.dal.marketing.dto.ContactBoostDetailDto;
import com.syrizo.scrm.dal.marketing.dto.ContactHelpDetailDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingAddFriendLog;
import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCodeSub;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingJoin;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.entity.MarketingReward;
import com.syrizo.scrm.dal.marketing.entity.MarketingRewardStage;
import com.syrizo.scrm.dal.marketing.entity.MarketingTagRuleLog;
import com.syrizo.scrm.dal.marketing.mapper.MarketingAddFriendLogMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingJoinMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardStageMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingTagRuleItemMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingTagRuleLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.friendfission.dto.BillboardResultDto;
import com.syrizo.scrm.friendfission.dto.CreateBillboardReqDto;
import com.syrizo.scrm.friendfission.dto.FissionBillboardDto;
import com.syrizo.scrm.friendfission.dto.FissionStageReqDto;
import com.syrizo.scrm.friendfission.dto.FissionSwitchDto;
import com.syrizo.scrm.friendfission.dto.resp.FessionInviteStage;
import com.syrizo.scrm.friendfission.dto.resp.FissionBoostRespDto;
import com.syrizo.scrm.friendfission.dto.resp.FissionContactRespDto;
import com.syrizo.scrm.friendfission.dto.resp.FissionInviteInfoRespDto;
import com.syrizo.scrm.friendfission.dto.resp.FissionStageRewardRespDto;
import com.syrizo.scrm.friendfission.dto.resp.InfoRespDto;
import com.syrizo.scrm.friendfission.dto.resp.QrcodeUrlResp;
import com.syrizo.scrm.friendfission.service.FissionPlanService;
import com.syrizo.scrm.friendfission.service.FriendFissionClientService;
import com.syrizo.scrm.marketing.dto.BounsAwardReqDto;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.marketing.service.MarketingBounsService;
import com.syrizo.scrm.marketing.service.MarketingChannelService;
import com.syrizo.scrm.marketing.service.MarketingConfigService;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean shared by all requests. Every field is an injected mapper or service, so apart from
 * random all state lives in the database and is re-read on each call.
 */
@Service
@Slf4j
public class FriendFissionClientServiceImpl implements FriendFissionClientService {

    @Autowired
    private MarketingPlanMapper marketingPlanMapper;
    @Autowired
    private MarketingChannelMapper marketingChannelMapper;
    @Autowired
    private MarketingQrcodeMapper marketingQrcodeMapper;
    @Autowired
    private FissionPlanService fissionPlanService;
    @Autowired
    private MarketingJoinMapper marketingJoinMapper;
    @Autowired
    private MarketingConfigService marketingConfigService;
    /**
     * Holds per-contact MarketingReward rows (stage, inviteCount threshold, rewardCount, isReach,
     * isReceive) and also answers the per-stage received-count queries that the remaining-reward
     * arithmetic depends on.
     */
    @Autowired
    private MarketingRewardMapper rewardMapper;
    /**
     * Plan-level stage configuration. It is read when a contact has no MarketingReward rows of its
     * own, and it is also used to decide whether the whole plan has run out of rewards.
     */
    @Autowired
    private MarketingRewardStageMapper rewardStageMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private MarketingChannelService marketingChannelService;
    @Autowired
    private MarketingBounsService marketingBounsService;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private RemindService remindService;
    @Autowired
    private MarketingTagRuleItemMapper tagRuleItemMapper;
    @Autowired
    private WeworkTagMapper weworkTagMapper;
    @Autowired
    private ContactOpService contactOpService;
    @Autowired
    private MarketingTagRuleLogMapper tagRuleLogMapper;
    @Autowired
    private MarketingAddFriendLogMapper addFriendLogMapper;

    /**
     * Used only to pick one billboard configuration at random when a poster is built, in
     * getBillBoard and in success.
     */
    private Random random = new Random();

    /**
     * Resolves the channel named by params.id for the helper-style endpoints. The order of checks
     * matters: a blank id fails Preconditions with an IllegalArgumentException, a corp member is
     * rejected before any lookup, and a missing channel or one with isDeleted 1 becomes a
     * BusinessException. The plan itself is not checked here, so callers that need a valid plan
     * must load it themselves.
     */
    private MarketingChannel getMarketingChannel(ClientParamsDto params) {
        String num = params.getId();
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "活动id参数不能为空");

        WoauthUserDto userDto = MpLoginUtil.getCurrentUser();
        log.info("getInviteInfo userDto: {}, params: {}", userDto, params);
        // A non-blank userId marks the caller as a corp member, and members are refused outright
        // on every endpoint that goes through this helper.
        if (StringUtils.isNotBlank(userDto.getUserId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业成员不可参与活动");
        }

        MarketingChannel marketingChannel = marketingChannelService.getMarketingChannel(num);
        if (marketingChannel == null
                || marketingChannel.getIsDeleted() == 1) {
            log.info("getInviteInfo: 活动不存在或者删除");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动不存在或者删除");
        }
        return marketingChannel;
    }

    /**
     * Builds the landing-page state. Members return early with isMember 1. Non-friends (blank
     * externalUserId) get the channel's friend-fission QR code. Friends get their name, avatar and
     * rank, and isActive is forced to 0 when the plan's rewards are used up.
     */
    @Override
    public InfoRespDto info(ClientParamsDto params) {
        WoauthUserDto user = MpLoginUtil.getCurrentUser();
        log.info("getInfo, params={}, user={}", params, user);
        String num = params.getId();
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "活动id参数不能为空");
        // Calls the service lookup directly rather than getMarketingChannel, so corp members are
        // not rejected here. They receive a response with isMember set to 1 instead.
        MarketingChannel channel = marketingChannelService.getMarketingChannel(num);
        if (channel == null ||  channel.getIsDeleted() == 1) {
            log.info("getInviteInfo: 活动不存在或者删除");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动不存在或者删除");
        }
        Long channelId = channel.getChannelId();
        Long planId = channel.getPlanId();
        String corpId = channel.getCorpId();

        MarketingPlan plan = marketingPlanMapper.selectByPrimaryKey(planId);
        if (plan == null || plan.getIsDeleted() == 1 || plan.getIsDraft() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动不存在或已删除");
        }

        InfoRespDto result = new InfoRespDto();
        result.setTitle(plan.getName());
        result.setEndTime(plan.getEndTime());

        // 更改活动状态
        Date now = new Date();
        // Closes an expired plan lazily on read. For example, a plan whose endTime has passed and
        // whose status is still 1 is written back with status 2, and the isActive check below then
        // yields 0. Only the first visitor after expiry performs the write.
        if (plan.getEndTime() != null && now.after(plan.getEndTime()) && plan.getStatus().intValue() == 1) {
            plan.setStatus(2);
            plan.setUpdateTime(now);
            marketingPlanMapper.updateByPrimaryKeySelective(plan);
        }

        // The member branch returns before isActive, qrcode and rank are set, so those fields stay
        // unset in the response.
        if (StringUtils.isNotBlank(user.getUserId())) {
            result.setIsMember(1);
            result.setIsFriend(0);
            log.info("企业成员不可扫码参与活动, planId:{}, corpId:{}, userId:{}", planId, corpId, user.getUserId());
            return result;
        }

        result.setIsMember(0);
        // 活动状态 (1：进行中，2：已结束)
        if (plan.getIsEnabled().intValue() == 0 || plan.getStatus().intValue() != 1) {
            result.setIsActive(0);
        }
        else {
            result.setIsActive(1);
        }

        // A blank externalUserId means the user has not added a member yet. The response then
        // carries the plan-and-channel QR code to add one, and no rank or progress.
        if (StringUtils.isBlank(user.getExternalUserId())) {
            result.setIsFriend(0);
            // 查询活码
            MarketingQrcode qrcode = marketingQrcodeMapper.queryFriendFissionQrcode(planId, channelId);
            if (qrcode != null && StringUtils.isNotBlank(qrcode.getQrCodeUrl())) {
                result.setQrcode(qrcode.getQrCodeUrl());
            }
            else {
                log.warn("渠道二维码不存在, planId:{}, channelId:{}", planId, channelId);
            }
            return result;
        }

        result.setIsFriend(1);
        result.setContactName(user.getName());
        result.setContactAvatar(user.getAvatar());

        String contactId = user.getExternalUserId();
        // A friend who never joined this plan has no join row. The rank stays null and the
        // reward-exhaustion check is skipped.
        MarketingJoin join = marketingJoinMapper.selectByCorpIdPlanIdAndContactId(corpId, planId, contactId);
        if(join == null){
            result.setRank(null);
        }else {
            Long id = join.getId();
            //计算排名
            Integer addCount = join.getAddCount();
            // The rank is computed by the mapper from the plan, this join's id and its addCount,
            // so the ordering and tie rules live in that query.
            Integer rank = marketingJoinMapper.queryRank(planId,id,addCount);
            result.setRank(rank);
            // The exhaustion check runs only while the plan is still active, so an already
            // inactive plan skips the reward queries.
            if(result.getIsActive().intValue() == 1) {
                boolean runoverReward = runoutReward(corpId, planId, contactId);
                if (runoverReward) {
                    log.info("活动剩余奖励数量为0，活动状态标记为已结束。");
                    result.setIsActive(0);
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when the contact has reward rows and every stage's remaining count has
     * reached zero. For each row, remaining is rewardCount minus the plan-wide received count for
     * that stage, and only positive remainders are summed. Example: rewardCount 10 and 5 with
     * received {1:10, 2:7} gives 0 and -2, so the sum is 0 and the result is true. Received {1:8}
     * gives 2 + 5 = 7, so the result is false.
     */
    private boolean runoutReward(String corpId, Long planId, String contactId) {
        List<MarketingReward> rewardList = rewardMapper.getRewardList(corpId, planId, contactId);
        // With no reward rows the plan is never treated as exhausted for this contact.
        if (CollectionUtils.isEmpty(rewardList)) {
            return false;
        }

        int remainCount = 0;
        // 判断是否已经全部领完
        Map<Integer, Integer> stageCountMap = rewardMapper.getReceiveStageRewardCountByPlanId(planId);
        for (MarketingReward it : rewardList) {
            int count = stageCountMap.getOrDefault(it.getStage(), 0);
            count = it.getRewardCount() - count;
            if (count > 0) {
                remainCount += count;
            }
        }

        return remainCount == 0;
    }

    /**
     * Returns the caller's personal poster URL. A URL already stored on the caller's join row is
     * returned as is. Otherwise a CreateBillboardReqDto with model 2 and a randomly chosen
     * billboard config is passed to createBillboard. Unlike the other entry points, corp members
     * are not rejected here and the plan's enabled flag and status are not checked.
     */
    @Override
    public String getBillBoard(ClientParamsDto params) {

        log.info("getBillBoard,params:{}", params);
        WoauthUserDto user = MpLoginUtil.getCurrentUser();
        // Preconditions.checkArgument throws IllegalArgumentException with the given message, so
        // an unauthorised user or one without an externalUserId never reaches the database.
        Preconditions.checkArgument(Objects.nonNull(user), "用户未授权,暂不能获取专属海报");
        Preconditions.checkArgument(StringUtils.isNotBlank(user.getExternalUserId()), "客户id为空,暂不能获取专属海报");

        String num = params.getId();
        Preconditions.checkArgument(!StringUtils.isEmpty(num), "活动id参数不能为空");
        // Resolves the channel with the mapper's getByNum, not the service lookup the other
        // methods use.
        MarketingChannel channel = marketingChannelMapper.getByNum(num);
        if (channel == null || channel.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动不存在或已删除");
        }
        Long channelId = channel.getChannelId();
        Long planId = channel.getPlanId();
        String corpId = channel.getCorpId();

        MarketingPlan plan = marketingPlanMapper.selectByPrimaryKey(planId);
        if (plan == null || plan.getIsDeleted() == 1 || plan.getIsDraft() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动不存在或已删除");
        }

        // A stored non-blank URL short-circuits the rest of the method, so later calls keep
        // returning the first poster even if the billboard configuration changes.
        String billboardUrl = marketingJoinMapper.selectBgResultUrlByCorpIdPlanIdAndContactId(corpId, planId, user.getExternalUserId());
        if (StringUtils.isNotBlank(billboardUrl)) {
            return billboardUrl;
        }
        CreateBillboardReqDto createBillboardReqDto = new CreateBillboardReqDto();
        createBillboardReqDto.setModel(2);
        createBillboardReqDto.setMarketingPlan(plan);
        createBillboardReqDto.setContactId(user.getExternalUserId());
        createBillboardReqDto.setChannelId(channelId);
        List<FissionBillboardDto> fissionBillboardDtos = marketingConfigService.getBillboardConfig(corpId, planId);
        // Picks uniformly from the configured billboards. With three configs, nextInt(3) returns
        // index 0, 1 or 2.
        FissionBillboardDto fissionBillboardDto = fissionBillboardDtos.get(random.nextInt(fissionBillboardDtos.size()));
        createBillboardReqDto.setFissionBillboardDto(fissionBillboardDto);
        BillboardResultDto billboardResultDto;
        // Any exception from poster creation, checked or not, is logged with its cause and
        // rethrown as a BusinessException carrying a generic message.
        try {
            billboardResultDto = fissionPlanService.createBillboard(createBillboardReqDto);
            return billboardResultDto.getPicUrl();
        } catch (Exception ex) {
            log.info("billboardResultDto:{}生成专属海报失败:", createBillboardReqDto, ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成专属海报失败");
        }
    }

    /**
     * Reports the inviter's progress. inviteCount comes from queryCountContact. The stage list
     * comes from the contact's reward rows, or from the plan's stage configuration when the
     * contact has none. reachStage is the last stage in list order whose threshold inviteCount
     * meets, and needInviteCount is the gap to the first unmet stage. Example: thresholds 3, 5 and
     * 10 with inviteCount 4 give reachStage 1 and needInviteCount 5 - 4 = 1.
     */
    @Override
    public FissionInviteInfoRespDto getInviteInfo(ClientParamsDto params) {
        WoauthUserDto userDto = MpLoginUtil.getCurrentUser();
        log.info("getInviteInfo userDto: {}, params: {}", userDto, params);

        MarketingChannel marketingChannel = getMarketingChannel(params);
        Long planId = marketingChannel.getPlanId();
        String corpId = marketingChannel.getCorpId();
        log.info("getInviteInfo get planId: {}, corpId：{}", planId, corpId);
        // 获取邀请信息
        if (StringUtils.isBlank(userDto.getExternalUserId())) {
            log.info("getInviteInfo contactId is null ");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不是外部联系人，请先扫码加好友");
        }
        // 已添加人数
        Integer inviteCount = marketingJoinMapper.queryCountContact(corpId, userDto.getExternalUserId(), planId);
        log.info("getInviteInfo get inviteCount: {}", inviteCount);
        if (Objects.isNull(inviteCount)) {
            inviteCount = 0;
        }
        // 已达阶段
        Integer reachStage = 0;
        Integer needInviteCount = 0;
        List<FessionInviteStage> inviteStages = Lists.newArrayList();
        List<MarketingReward> rewards = rewardMapper.getRewardList(corpId, planId, userDto.getExternalUserId());
        log.info("getInviteInfo rewards: {}", rewards);
        if (CollectionUtils.isNotEmpty(rewards)) {
            for (MarketingReward reward : rewards) {
                FessionInviteStage inviteStage = new FessionInviteStage();
                inviteStage.setStage(reward.getStage());
                inviteStage.setInviteTotal(reward.getInviteCount());
                inviteStage.setRewardTotal(reward.getRewardCount());
                // isDone mirrors the row's isReach flag and isOpen mirrors its isReceive flag, so
                // no progress arithmetic decides them here.
                inviteStage.setIsDone(reward.getIsReach());

                inviteStage.setIsOpen(reward.getIsReceive());

                // One received-count query runs per stage row, and the count covers every contact
                // in the plan for that stage.
                Integer rewardCount = rewardMapper.queryReceiveNumByType(corpId, planId, reward.getStage());
                log.info("getInviteInfo planId: {}, RewardType: {}, Stage: {}, rewardCount: {}", planId, reward.getRewardType(), reward.getStage(), rewardCount);
                if (Objects.isNull(rewardCount)) {
                    rewardCount = 0;
                }
                // The remaining count is clamped at 0 when more rewards were received than
                // configured. For example, rewardCount 10 with 12 received reports 0 remaining
                // rather than -2.
                int remindCount = reward.getRewardCount() - rewardCount;
                if (remindCount < 0) {
                    remindCount = 0;
                }
                inviteStage.setRemainCount(remindCount);

                if (inviteCount >= reward.getInviteCount()) {
                    reachStage = reward.getStage();
                } else {
                    // 0 serves as the "not set yet" marker, so only the first unmet stage sets the
                    // gap. An unmet stage always has a positive gap, so a final value of 0 means
                    // every stage is met or no stage exists.
                    if (needInviteCount == 0) {
                        needInviteCount = reward.getInviteCount() - inviteCount;
                    }
                }

                inviteStages.add(inviteStage);
            }
        } else {
            // Fallback for a contact without reward rows. Every stage is shown as not done and not
            // opened, reachStage stays 0, and needInviteCount is the first stage's full threshold
            // without subtracting inviteCount.
            List<MarketingRewardStage> rewardStages = rewardStageMapper.getRewarrdStage(corpId, planId);
            if (CollectionUtils.isNotEmpty(rewardStages)) {
                for (MarketingRewardStage rewardStage : rewardStages) {
                    FessionInviteStage inviteStage = new FessionInviteStage();
                    inviteStage.setStage(rewardStage.getStage());
                    inviteStage.setInviteTotal(rewardStage.getInviteCount());
                    inviteStage.setRewardTotal(rewardStage.getRewardCount());
                    inviteStage.setIsDone(0);
                    inviteStage.setIsOpen(0);
                    Integer rewardCount = rewardMapper.queryReceiveNumByType(corpId, planId, rewardStage.getStage());
                    log.info("getInviteInfo planId: {}, RewardType: {}, Stage: {}, rewardCount: {}", planId, rewardStage.getType(), rewardStage.getStage(), rewardCount);
                    if (Objects.isNull(rewardCount)) {
                        rewardCount = 0;
                    }
                    int remindCount = rewardStage.getRewardCount() - rewardCount;
                    if (remindCount < 0) {
                        remindCount = 0;
                    }
                    inviteStage.setRemainCount(remindCount);
                    inviteStages.add(inviteStage);
                    if (needInviteCount == 0) {
                        needInviteCount = rewardStage.getInviteCount();
                    }
                }
            } else {
                log.info("getInviteInfo rewardStages is null");
            }
        }

        // The plan is validated only after the stage data has been built, so a deleted or draft
        // plan still throws and the computed data is discarded.
        MarketingPlan plan = marketingPlanMapper.selectByPrimaryKey(planId);
        if (plan == null || plan.getIsDeleted() == 1 || plan.getIsDraft() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动不存在或已删除");
        }
        String customerReply = plan.getCustomizeReply();
        // String.replace substitutes every ${count} occurrence with needInviteCount. For example,
        // "Invite ${count} more" with a gap of 1 becomes "Invite 1 more". A blank reply is passed
        // through unchanged.
        if (StringUtils.isNotBlank(customerReply) && customerReply.contains("${count}")) {
            customerReply = customerReply.replace("${count}", Integer.toString(needInviteCount));
        }
        FissionInviteInfoRespDto respDto = new FissionInviteInfoRespDto();
        respDto.setReachStage(reachStage);
        respDto.setInviteCount(inviteCount);
        respDto.setNeedInviteCount(needInviteCount);
        respDto.setStageInfo(inviteStages);
        respDto.setCustomerReply(customerReply);
        log.info("getInviteInfo get respDto: {}", respDto);

        return respDto;
    }

    /**
     * Lists the contacts who helped the current user. The helper rows come from
     * queryContactDetails for this inviter, and names and avatars are then batch-loaded from
     * WeworkContact. Each helper row yields one DTO, in mapper order.
     */
    @Override
    public List<FissionContactRespDto> getFissionContactList(ClientParamsDto params) {
        WoauthUserDto userDto = MpLoginUtil.getCurrentUser();
        log.info("getFissionContactList userDto: {}, params: {}", userDto, params);

        MarketingChannel marketingChannel = getMarketingChannel(params);
        Long planId = marketingChannel.getPlanId();
        String corpId = marketingChannel.getCorpId();
        log.info("getFissionContactList get planId: {}, corpId：{}", planId, corpId);

        if (StringUtils.isBlank(userDto.getExternalUserId())) {
            log.info("getInviteInfo contactId is null ");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不是外部联系人，请先扫码加好友");
        }

        List<ContactHelpDetailDto> contactHelpDetailDtos = marketingJoinMapper.queryContactDetails(corpId, userDto.getExternalUserId(), planId);
        if (CollectionUtils.isEmpty(contactHelpDetailDtos)) {
            log.info("getFissionContactList contactHelpDetailDtos is empty");
            return Collections.emptyList();
        }

        // The set removes duplicate contact ids before the batch lookup.
        Set<String> contactIds = contactHelpDetailDtos.stream().map(ContactHelpDetailDto::getContactId).collect(Collectors.toSet());
        log.info("getFissionContactList get contactIds: {}", contactIds);
        Map<String, WeworkContact> marketingContactMap = null;
        if (CollectionUtils.isNotEmpty(contactIds)) {
            List<WeworkContact> weworkContacts = weworkContactMapper.selectByCorpIdAndContactIds(corpId, contactIds);
            log.info("getFissionContactList get weworkContacts: {}", weworkContacts);
            if (CollectionUtils.isNotEmpty(weworkContacts)) {
                // Collectors.toMap without a merge function throws IllegalStateException if the
                // query returns two rows with the same contactId.
                marketingContactMap = weworkContacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, a -> a));

            } else {
                log.info("getFissionContactList weworkContacts is empty");
            }
        }

        List<FissionContactRespDto> respDtos = Lists.newArrayList();

        // When none of the helpers is found in WeworkContact the map stays null and an empty list
        // is returned, even though helper rows exist.
        if (Objects.nonNull(marketingContactMap)) {
            for (ContactHelpDetailDto detailDto : contactHelpDetailDtos) {
                FissionContactRespDto respDto = new FissionContactRespDto();
                WeworkContact contact = marketingContactMap.get(detailDto.getContactId());
                // A helper missing from WeworkContact still produces an entry, but with no name,
                // avatar or addFriendTime.
                if (Objects.nonNull(contact)) {
                    respDto.setContactName(contact.getName());
                    respDto.setContactAvatar(contact.getAvatar());
                    respDto.setAddFriendTime(detailDto.getAddFriendTime());
                }
                respDtos.add(respDto);
            }
        } else {
            log.info("getFissionContactList marketingContactMap is null ");
        }

        log.info("getFissionContactList get respDtos: {}", respDtos);

        return respDtos;
    }

    /**
     * Builds the plan-wide leaderboard from queryBosstList for the corp and plan, not for the
     * caller, so no externalUserId is required. Only the member and channel checks in
     * getMarketingChannel apply.
     */
    @Override
    public List<FissionBoostRespDto> getFissionBoostList(ClientParamsDto params) {
        WoauthUserDto userDto = MpLoginUtil.getCurrentUser();
        log.info("getFissionBoostList userDto: {}, params: {}", userDto, params);
        MarketingChannel marketingChannel = getMarketingChannel(params);
        Long planId = marketingChannel.getPlanId();
        String corpId = marketingChannel.getCorpId();
        log.info("getFissionBoostList get planId: {}, corpId：{}", planId, corpId);
        List<ContactBoostDetailDto> boostDetailDtos = marketingJoinMapper.queryBosstList(corpId, planId);
        if (CollectionUtils.isEmpty(boostDetailDtos)) {
            return Collections.emptyList();
        }
        Set<String> contactIds = boostDetailDtos.stream().map(ContactBoostDetailDto::getContactId).collect(Collectors.toSet());
        log.info("getFissionBoostList get contactIDs: {}", contactIds);
        Map<String, WeworkContact> marketingContactMap = null;
        if (CollectionUtils.isNotEmpty(contactIds)) {
            List<WeworkContact> weworkContacts = weworkContactMapper.selectByCorpIdAndContactIds(corpId, contactIds);
            log.info("getFissionBoostList get weworkContacts: {}", weworkContacts);
            if (CollectionUtils.isNotEmpty(weworkContacts)) {
                marketingContactMap = weworkContacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, a -> a));

            } else {
                log.info("getFissionBoostList weworkContacts is empty");
            }
        }

        List<FissionBoostRespDto> respDtos = Lists.newArrayList();

        if (Objects.nonNull(marketingContactMap)) {
            for (ContactBoostDetailDto detailDto : boostDetailDtos) {
                FissionBoostRespDto respDto = new FissionBoostRespDto();
                WeworkContact contact = marketingContactMap.get(detailDto.getContactId());
                // joinCount is set from addCount even when the contact's profile is missing, so
                // such entries show a count without a name.
                if (Objects.nonNull(contact)) {
                    respDto.setContactName(contact.getName());
                    respDto.setContactAvatar(contact.getAvatar());
                }
                respDto.setJoinCount(detailDto.getAddCount());
                respDtos.add(respDto);
            }
        } else {
            log.info("getFissionBoostList marketingContactMap is null ");
        }

        log.info("getFissionBoostList get respDtos: {}", respDtos);

        return respDtos;
    }

    /**
     * Claims or re-reads the caller's reward for one stage. An already received reward returns its
     * stored content: a URL for type 1, or content plus code for type 2. An unreceived reward is
     * handed out only while the stage still has remaining stock. Otherwise the response carries
     * only the type, and a missing reward row yields an empty response. checkUpdatePlanStatus runs
     * at the end on every path that does not throw.
     */
    @Override
    public FissionStageRewardRespDto getStageReward(FissionStageReqDto reqDto) {
        WoauthUserDto userDto = MpLoginUtil.getCurrentUser();
        log.info("getStageReward userDto: {}, params: {}", userDto, reqDto);
        // The stage must be present before anything else is checked. reqDto is passed to
        // getMarketingChannel as a ClientParamsDto, so its id is the channel number.
        Preconditions.checkArgument(Objects.nonNull(reqDto.getStage()), "阶段ID不能为空");

        MarketingChannel marketingChannel = getMarketingChannel(reqDto);
        Long planId = marketingChannel.getPlanId();
        String corpId = marketingChannel.getCorpId();
        log.info("getStageReward get planId: {}, corpId：{}", planId, corpId);
        if (StringUtils.isBlank(userDto.getExternalUserId())) {
            log.info("getStageReward contactId is null ");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不是外部联系人，请先扫码加好友");
        }
        MarketingReward reward = rewardMapper.getReward(corpId, planId, userDto.getExternalUserId(), reqDto.getStage());
        log.info("getStageReward reward: {}", reward);
        FissionStageRewardRespDto respDto = new FissionStageRewardRespDto();
        if (Objects.nonNull(reward)) {
            respDto.setType(reward.getRewardType());
            // A reward type other than 1 or 2 leaves only the type set, whichever branch is taken.
            if (reward.getIsReceive().intValue() == 1) {
                switch (reward.getRewardType()) {
                    case 1:
                        respDto.setUrl(reward.getContent());
                        break;
                    case 2:
                        respDto.setContent(reward.getContent());
                        respDto.setCode(reward.getRewardCode());
                        break;
                }
            } else {
                //红包能领多少个
                Integer rewardCount = rewardMapper.queryReceiveNumByType(corpId, planId, reward.getStage());
                log.info("getStageReward planId: {}, RewardType: {}, Stage: {}, rewardCount: {}", planId, reward.getRewardType(), reward.getStage(), rewardCount);
                if (Objects.isNull(rewardCount)) {
                    rewardCount = 0;
                }
                // Stock is plan-wide for the stage. For example, rewardCount 5 with 5 received
                // gives 0 and nothing is handed out, while 3 received gives 2 and the claim
                // proceeds.
                int remindCount = reward.getRewardCount() - rewardCount;
                log.info("getStageReward reward remindCount: {}, planId: {},  Stage: {}", remindCount, planId, reward.getStage());
                if (remindCount > 0) {
                    switch (reward.getRewardType()) {
                        case 1:
                            respDto.setUrl(reward.getContent());
                            //红包,更新领取状态
                            rewardMapper.updateRewardInfo(corpId, planId, userDto.getExternalUserId(), reward.getStage(), null);
                            break;
                        case 2:
                            // 兑换码奖励
                            String contactId = userDto.getExternalUserId();
                            // Issuing a redemption code needs the caller's WeworkContact record.
                            // Without it the response carries only the type and nothing is
                            // written.
                            WeworkContact contact = weworkContactMapper.selectByCorpIdAndContactId(corpId, contactId);
                            log.info("getStageReward get contact: {}", contact);
                            if (Objects.nonNull(contact)) {
                                BounsAwardReqDto bounsAwardReqDto = new BounsAwardReqDto();
                                bounsAwardReqDto.setBounsId(reward.getCodeId());
                                bounsAwardReqDto.setContactName(contact.getName());
                                bounsAwardReqDto.setContactId(contactId);
                                // The request names the bonus pool through the reward's codeId and
                                // ties the draw to this plan through the reward's planId.
                                bounsAwardReqDto.setMarketingType(0);
                                bounsAwardReqDto.setMarketingId(reward.getPlanId());
                                MarketingBounsCodeSub bounsCodeSub = marketingBounsService.getBounsCode(bounsAwardReqDto, corpId);
                                log.info("getStageReward bounsCodeSub: {}", bounsCodeSub);
                                // The receive state is written only when a code is returned, so
                                // the stage can be claimed again later.
                                String bounsCodeContent = "";
                                // The content is set before the draw, so a draw that returns no
                                // code still yields the content without a code.
                                respDto.setContent(reward.getContent());
                                if (Objects.nonNull(bounsCodeSub)) {
                                    bounsCodeContent = bounsCodeSub.getContent();
                                    respDto.setCode(bounsCodeContent);
                                    //兑换码,更新领取状态
                                    rewardMapper.updateRewardInfo(corpId, planId, userDto.getExternalUserId(), reward.getStage(), bounsCodeContent);
                                }
                            }
                            break;
                    }
                }
            }
        }
        // Runs even on read-only calls and on empty results, so the plan status is re-evaluated
        // after every stage request.
        fissionPlanService.checkUpdatePlanStatus(planId);
        log.info("getStageReward get respDto: {}", respDto);
        return respDto;
    }

    /**
     * Looks up a join row by its own num, not by a channel number, and returns that row's QR code
     * URL and bizId. It returns null when no row matches, and it applies no user check.
     */
    @Override
    public QrcodeUrlResp qrInfo(ClientParamsDto params) {
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "id不能为空");
        MarketingJoin marketingJoin = new MarketingJoin();
        marketingJoin.setNum(params.getId());
        marketingJoin = marketingJoinMapper.selectOne(marketingJoin);
        if (marketingJoin != null) {
            QrcodeUrlResp qrcodeUrlResp = new QrcodeUrlResp();
            qrcodeUrlResp.setQrcodeUrl(marketingJoin.getQrcodeUrl());
            qrcodeUrlResp.setBizId(marketingJoin.getBizId());
            return qrcodeUrlResp;
        }
        return null;
    }

    /**
     * Handles an invitee scanning an inviter's join code. The join found by num belongs to the
     * inviter, whose contactId becomes pContactId. Plan gating runs only when the join carries a
     * qrcodeState, and after it only friend-fission plans are processed. Each rejection returns
     * quietly and writes nothing, except that an expired or exhausted plan still at status 1 is
     * moved to status 2 first.
     */
    @Override
    public void success(ClientParamsDto reqDto) {
        log.info("success reqDto: {}", reqDto);
        WoauthUserDto user = MpLoginUtil.getCurrentUser();

        String num = reqDto.getId();
        Preconditions.checkArgument(!StringUtils.isEmpty(num), "id不能为空");

        MarketingJoin query = new MarketingJoin();
        query.setNum(num);
        MarketingJoin join = marketingJoinMapper.selectOne(query);
        if (join == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "id不存在，请传正确的id");
        }

        // The plan is loaded from the join's planId. No channel is involved in this path.
        MarketingPlan plan = marketingPlanMapper.selectByPrimaryKey(join.getPlanId());
        if (plan == null || plan.getIsDeleted() == 1 || plan.getIsDraft() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动不存在或已删除");
        }

        String state = join.getQrcodeState();

        if (!StringUtils.isBlank(state)) {
            MarketingQrcode query2 = new MarketingQrcode();
            // The QR code is matched on the current user's bizId and corpId together with the
            // join's state.
            query2.setBizId(user.getBizId());
            query2.setCorpId(user.getCorpId());
            query2.setState(state);
            MarketingQrcode qrcode = marketingQrcodeMapper.selectOne(query2);
            // A missing QR code row does not stop the flow. Only a row found with a nonzero
            // isDeleted ends it.
            if (qrcode != null && qrcode.getIsDeleted() != 0) {
                return;
            }

            // The || short-circuits, so the reward-stock queries in isMarketingNoReward run only
            // when the plan has not expired.
            if (isMarketingEndTime(plan) || isMarketingNoReward(plan)) {
                if (plan.getStatus().intValue() == 1) {
                    plan.setStatus(2);  // 设置为已结束
                    plan.setUpdateTime(new Date());
                    marketingPlanMapper.updateByPrimaryKeySelective(plan);
                }

                return;
            }

            // 未开启,草稿,删除,已结束之后，就不能参与了
            if (plan.getIsDraft() == 1
                    || plan.getIsDeleted() == 1
                    || plan.getIsEnabled() == 0
                    || plan.getStatus() == 2) {
                return;
            }
        }

        if (plan.getType() != null && plan.getType() == PlanType.FRIEND_FISSION_PLAN.getValue()) {
            String pContactId = join.getContactId();
            String contactId = user.getExternalUserId();
            if (StringUtils.isBlank(contactId)) {
                log.info("助力不成功 contactId为空, pContactId:{}", pContactId);
                return;
            }
            // An inviter scanning their own code is not counted.
            if (join.getContactId().equals(contactId)) {
                log.info("助力不成功2:{}", contactId);
                return;
            }

            // When the new-customer switch is on, only users with no existing WeworkContact row
            // count. When it is off, everyone counts. For example, with the switch on and an
            // existing contact, isFissionSuccess is false and the method returns. Past the next
            // check isFissionSuccess is therefore always true.
            boolean isNewCustomerOpen = isNewCustomerOpen(user.getCorpId(), plan.getId());
            log.info("getReplyType: 新客户才能助力开关：{}", isNewCustomerOpen);
            // The contact lookup happens before createBillboard, so it sees the user's state from
            // before this add.
            WeworkContact existContact = weworkContactMapper.queryWeworkContact(user.getBizId(), user.getCorpId(), user.getExternalUserId());
            boolean isNewCustomer = existContact == null;
            boolean isFissionSuccess = !isNewCustomerOpen || isNewCustomer;

            if (!isFissionSuccess || StringUtils.isBlank(pContactId)) {
                log.info("助力不成功 pContactId为空:{}", contactId);
                return;
            }

            if (isNewCustomerOpen && contactId.equals(pContactId)) {
                log.info("助力不成功:{}", contactId);
                return;
            }

            // A user who already has a join row for this plan cannot help again, so each invitee
            // is counted at most once per plan.
            MarketingJoin marketingJoin = marketingJoinMapper.selectByCorpIdPlanIdAndContactId(join.getCorpId(), join.getPlanId(), user.getExternalUserId());
            if (marketingJoin != null) {
                log.info("已参加过该活动，助力不成功:{}", contactId);
                return;
            }

            log.info("success marketingJoin:{}", marketingJoin);

            CreateBillboardReqDto createBillboardReqDto = new CreateBillboardReqDto();
            createBillboardReqDto.setModel(3);
            createBillboardReqDto.setMarketingPlan(plan);
            createBillboardReqDto.setContactId(user.getExternalUserId());
            createBillboardReqDto.setPContactId(join.getContactId());
            createBillboardReqDto.setChannelId(join.getChannelId());
            createBillboardReqDto.setAssistantSuccess(isFissionSuccess);
            createBillboardReqDto.setIsNewCustomer(isNewCustomer ? 1 : 0);
            createBillboardReqDto.setAddFriendTime(new Date());
            createBillboardReqDto.setWeworkUserNum(join.getWeworkUserNum());
            List<FissionBillboardDto> fissionBillboardDtos = marketingConfigService.getBillboardConfig(join.getCorpId(), join.getPlanId());
            FissionBillboardDto fissionBillboardDto = fissionBillboardDtos.get(random.nextInt(fissionBillboardDtos.size()));
            createBillboardReqDto.setFissionBillboardDto(fissionBillboardDto);
            // A failure aborts the call before the add-friend log, the count increment, the
            // reminder and the tagging run.
            try {
                fissionPlanService.createBillboard(createBillboardReqDto);
            } catch (Exception ex) {
                log.info("billboardResultDto:{}生成专属海报失败:", createBillboardReqDto, ex);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成专属海报失败");
            }

            // Re-reads the invitee's join row after createBillboard, and the row read here is what
            // gets copied into the add-friend log.
            marketingJoin = marketingJoinMapper.selectByCorpIdPlanIdAndContactId(join.getCorpId(), join.getPlanId(), user.getExternalUserId());
            log.info("success insert marketingJoin:{}", marketingJoin);

            addFriendLog(marketingJoin, isFissionSuccess);

            //尝试达成阶段奖励
            boolean reachStage = tryReachStage(join);
            if(reachStage) {
                // The member is reminded only when this add newly reaches at least one stage.
                remindReachStage(join);
            }
            //打标签
            addTag(join, plan);
        }
    }

    /**
     * Returns true only when endTime is set and lies before the current time, so a plan with a
     * null endTime never expires here.
     */
    public boolean isMarketingEndTime(MarketingPlan marketingPlan) {
        Long planId = marketingPlan.getId();

        // 判断活动是否到期了
        if (Objects.nonNull(marketingPlan.getEndTime()) && marketingPlan.getEndTime().before(new Date())) {
            log.info("isMarketingEnd: 活动已到期，planId:{}", planId);
            return true;
        }

        return false;
    }

    /**
     * Plan-level counterpart of runoutReward. It uses the stage configuration instead of one
     * contact's rows and per-stage received counts for the corp and plan. No configured stages
     * gives false. For example, stages with 10 and 5 rewards and received {1:10, 2:5} leave 0
     * remaining, so it returns true.
     */
    public boolean isMarketingNoReward(MarketingPlan marketingPlan) {
        String corpId = marketingPlan.getCorpId();
        Long planId = marketingPlan.getId();
        List<MarketingRewardStage> rewardStages = rewardStageMapper.getRewarrdStage(corpId, planId);
        if (CollectionUtils.isEmpty(rewardStages)) {
            return false;
        }

        int remainCount = 0;
        // 判断是否已经全部领完
        Map<Integer, Integer> stageCountMap = rewardMapper.getStageReceivedRewardCount(corpId, planId);
        for (MarketingRewardStage it : rewardStages) {
            int count = stageCountMap.getOrDefault(it.getStage(), 0);
            count = it.getRewardCount() - count;
            if (count > 0) {
                remainCount += count;
            }
        }
        boolean ret = remainCount == 0;
        log.info("isMarketingNoReward: 活动是否结束:{}, planId:{}", ret, planId);
        return ret;
    }

    /**
     * Returns true only when a switch config exists and its isLimitNewCustomer equals 1. A missing
     * config or a null field counts as off.
     */
    private boolean isNewCustomerOpen(String corpId, Long planId) {
        FissionSwitchDto fissionSwitchDto = marketingConfigService.getSwitchConfig(corpId, planId);
        return Objects.nonNull(fissionSwitchDto)
                && Objects.nonNull(fissionSwitchDto.getIsLimitNewCustomer())
                && fissionSwitchDto.getIsLimitNewCustomer().equals(NumberUtils.INTEGER_ONE);
    }

    /**
     * Adds one to the inviter's addCount in memory, asks isReachStage for the inviter's reward
     * rows that the new count reaches as of now, marks those rows reached and records a stage on
     * the join. The join is persisted in every case. Example: addCount 2 becomes 3, and if stage
     * 1's threshold is 3 that row is marked, reachStage becomes 1 and the method returns true.
     */
    private boolean tryReachStage(MarketingJoin join) {
        boolean flag = false;
        Date now = new Date();
        int count = join.getAddCount() + 1;
        join.setAddCount(count);
        join.setUpdateTime(now);
        // 如果达到了特定阶段
        List<MarketingReward> reachedStages = rewardMapper.isReachStage(join.getPlanId(), join.getCorpId(), join.getContactId(), count, now);
        if (CollectionUtils.isNotEmpty(reachedStages)) {
            List<Long> ids = reachedStages.stream().map(MarketingReward::getId).collect(Collectors.toList());
            rewardMapper.updateReachStage(ids, now);
            //join表更新一下现在达到了哪个阶段
            int reachStage = reachedStages.get(0).getStage();
            join.setReachStage(reachStage);  // join表中记录达到阶段
            flag = true;
        }
        //现在添加了多少人join表更新一下
        marketingJoinMapper.updateByPrimaryKeySelective(join);
        return flag;
    }

    /**
     * Sends the inviter's assigned member a text notice of the reached stage, built with
     * MessageFormat from the contact name, plan name, reachStage, addCount and the current time. A
     * blank weworkUserNum skips the notice. Send errors are logged and swallowed so the help still
     * succeeds.
     */
    private void remindReachStage(MarketingJoin join) {
        if (StringUtils.isBlank(join.getWeworkUserNum())) {
            log.info("未找到客户分配的成员，不推送提醒。");
            return;
        }

        String corpId = join.getCorpId();
        String contactId = join.getContactId();
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(join.getWeworkUserNum());

        String format = "活动完成通知\n客户昵称：{0}\n活动名称：{1}\n完成阶梯：{2}\n邀请人数：{3}\n完成时间：{4}";
        WeworkContact contact = weworkContactMapper.queryWeworkContact(join.getBizId(), corpId, contactId);
        MarketingPlan plan = marketingPlanMapper.selectByPrimaryKey(join.getPlanId());
        String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // MessageFormat renders numeric arguments with the default locale's grouping, so an
        // addCount of 1200 prints as "1,200" under an English locale.
        String message = MessageFormat.format(format,
                contact.getName(), plan.getName(), join.getReachStage(), join.getAddCount(), datetime);
        log.info("客户达成了阶段奖励，给成员推送提醒. stage={}, planId={}, contactId={}, weworkUserId={}", join.getReachStage(), join.getPlanId(), contactId, weworkUserId);
        try {
            remindService.sendMsg(join.getCorpId(), weworkUserId, message);
        }
        catch (Exception e) {
            log.error("推送示例平台提醒失败, message:{}", message, e);
        }
    }

    /**
     * Attaches the tags configured for the inviter's current invite count and reached stage to the
     * inviter (the given join's contact), through the member stored as weworkUserNum. It returns
     * early when auto-tagging is off or no configured tag is left after deleted tags are filtered
     * out. A tagging error is logged and swallowed, and the rule log is written only after
     * modifyTag succeeds.
     */
    private void addTag(MarketingJoin join, MarketingPlan plan) {
        // pContactId here is the inviter, the contact on the join passed in from success, and the
        // tags are attached to that contact.
        String corpId = join.getCorpId();
        Long planId = join.getPlanId();
        String pContactId = join.getContactId();
        Long bizId = join.getBizId();
        // The member id is resolved before the switch check, so this lookup runs even when
        // auto-tagging is off.
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(join.getWeworkUserNum());

        boolean isAutoTagOpen = isAutoTagOpen(corpId, planId);
        if (!isAutoTagOpen) {
            log.info("addTag：自动打标签开关已关闭, planId:{}", planId);
            return;
        }

        Integer inviteCount = join.getAddCount();
        log.info("addTag: 已经助力成功的人数：{}, planId:{}", inviteCount, planId);
        Integer reachStage = join.getReachStage();  // join表中记录达到的阶段
        log.info("addTag: ：已经达成的阶梯:{}, planId:{}", reachStage, planId);

        // Tags are selected by the new invite count, the recorded stage (null if no stage was ever
        // reached) and the inviter's contact id.
        List<String> tagList = tagRuleItemMapper.queryTagsByInviteAndStage(corpId, planId, inviteCount, reachStage, pContactId);
        if (CollectionUtils.isEmpty(tagList)) {
            log.warn("addTag: tag list is empty, join: {}", join);
            return;
        }

        // 过滤掉已经删除的标签
        tagList = weworkTagMapper.filterIsDeletedTag(corpId, tagList);
        if (CollectionUtils.isEmpty(tagList)) {
            log.warn("addTag: {}没有可用的标签配置, planId:{}", join.getWeworkUserNum(), planId);
            return;
        }
        log.info("addTag: 满足条件的标签列表：{}, join:{}", tagList, join);

        // The request only adds tags and removes none, and it acts through the inviter's assigned
        // member.
        ModifyTagDto params = new ModifyTagDto();
        params.setBizId(bizId);
        params.setCorpId(corpId);
        params.setWeworkUserId(weworkUserId);
        params.setContactId(pContactId);
        params.setAddTagIds(tagList);
        log.info("addTag: 打标签:{}", params);
        try {
            contactOpService.modifyTag(params);
            addTagLog(plan, tagList, pContactId);
        } catch (Exception e) {
            log.error("addTag: 修改客户标签失败", e);
        }
    }

    /**
     * Returns true only when a switch config exists and its enableAttachTag equals 1. A missing
     * config or a null field counts as off.
     */
    private boolean isAutoTagOpen(String corpId, Long planId) {
        FissionSwitchDto fissionSwitchDto = marketingConfigService.getSwitchConfig(corpId, planId);
        return Objects.nonNull(fissionSwitchDto)
                && Objects.nonNull(fissionSwitchDto.getEnableAttachTag())
                && fissionSwitchDto.getEnableAttachTag().equals(NumberUtils.INTEGER_ONE);
    }

    /**
     * Writes one rule-log row for each tag rule that produced one of the attached tags, and only
     * for friend-fission plans. A null plan id or no matching rule ids means nothing is inserted.
     */
    public void addTagLog(MarketingPlan plan, List<String> tagList, String contactId) {
        Long planId = plan.getId();
        Integer planType = plan.getType();
        String corpId = plan.getCorpId();
        if (planId == null) {
            log.info("addTagLog: 活码不存在或已删除");
            return;
        }
        if (!Objects.isNull(planType) && planType == PlanType.FRIEND_FISSION_PLAN.getValue()) {
            List<Long> tagRuleIds = tagRuleItemMapper.queryTagRuleIdsByTagList(corpId, planId, tagList);
            if (CollectionUtils.isEmpty(tagRuleIds)) {
                log.info("addTagLog: 无标签规则id, planId:{}", planId);
                return;
            }

            List<MarketingTagRuleLog> logList = Lists.newArrayList();
            for (Long tagRuleId : tagRuleIds) {
                // Inside this loop the local variable named log shadows the class's Slf4j logger.
                MarketingTagRuleLog log = newRuleTagLog(plan, tagRuleId, contactId);
                logList.add(log);
            }

            // All rule logs for this tagging are inserted in a single batch call.
            tagRuleLogMapper.batchInsert(logList);
        } else {
            log.info("addTagLog: 当前非好友裂变, planId:{}", planId);
        }
    }

    private MarketingTagRuleLog newRuleTagLog(MarketingPlan plan, Long tagRuleId, String contactId) {
        // Each row is created not deleted, with create and update times taken from two separate
        // Date calls, which may differ by a millisecond.
        MarketingTagRuleLog ruleLog = new MarketingTagRuleLog();
        ruleLog.setBizId(plan.getBizId());
        ruleLog.setCorpId(plan.getCorpId());
        ruleLog.setPlanId(plan.getId());
        ruleLog.setContactId(contactId);
        ruleLog.setTagRuleId(tagRuleId);
        ruleLog.setCreateTime(new Date());
        ruleLog.setUpdateTime(new Date());
        ruleLog.setIsDeleted(0);
        return ruleLog;
    }

    /**
     * 记录活动加好友日志
     */
    private void addFriendLog(MarketingJoin join, boolean isFissionSuccess) {
        log.info("记录活动加好友日志, join={}", join);
        // The join passed in is the invitee's row re-read in success, so contactId is the invitee
        // and pContactId is copied as stored on that row. The insert is selective, so null fields
        // such as deleteTime are left to the column defaults.
        MarketingAddFriendLog marketingAddFriendLog = new MarketingAddFriendLog();
        marketingAddFriendLog.setBizId(join.getBizId());
        marketingAddFriendLog.setCorpId(join.getCorpId());
        marketingAddFriendLog.setWeworkUserNum(join.getWeworkUserNum());
        marketingAddFriendLog.setContactId(join.getContactId());
        marketingAddFriendLog.setAddFriendTime(join.getAddFriendTime());
        marketingAddFriendLog.setPlanId(join.getPlanId());
        marketingAddFriendLog.setPlanNum(join.getPlanNum());
        marketingAddFriendLog.setChannelId(join.getChannelId());
        marketingAddFriendLog.setPContactId(join.getPContactId());
        marketingAddFriendLog.setIsNewCustomer(join.getIsNewCustomer());
        // success passes isFissionSuccess here only after its false case has already returned, so
        // the logged value is true on that path.
        marketingAddFriendLog.setIsSuccess(isFissionSuccess);
        marketingAddFriendLog.setCreateTime(new Date());
        marketingAddFriendLog.setUpdateTime(new Date());
        marketingAddFriendLog.setIsDeleted(0);
        marketingAddFriendLog.setDeleteTime(null);
        addFriendLogMapper.insertSelective(marketingAddFriendLog);
    }
}
