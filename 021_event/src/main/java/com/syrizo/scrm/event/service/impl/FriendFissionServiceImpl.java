/*
 * Handles friend-fission plan events for one contact add or delete, reading every input from the
 * per-call ReplyContext that ReplyContextUtil.get() supplies. getWelcome picks a reply config type
 * through getReplyType, fills text placeholders through getModel, and appends image, link and
 * poster attachments. getRemarkFormat and getTags return the plan's auto-remark format and its
 * add-time tags. incrInviteCount decides whether the add counts as a successful help, logs the
 * add, recounts the inviter's successes, marks reached reward stages, reminds the member and tags
 * the inviter; onDelFollowUser takes that credit back when a helper deletes the member.
 * getReplyType and isInviteSuccess both set the context's fissionSuccess flag, which later steps
 * read.
 */
package com.syrizo.scrm.event.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.AttachmentDto;
import com.syrizo.scrm.common.enums.FriendFissionRestBonus;
import com.syrizo.scrm.common.enums.FriendFissionTagRule;
import com.syrizo.scrm.common.enums.MarketingConfigType;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.utils.TemplateReplaceUtil;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingAddFriendLog;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.dal.marketing.entity.MarketingJoin;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingReward;
import com.syrizo.scrm.dal.marketing.entity.MarketingRewardStage;
import com.syrizo.scrm.dal.marketing.entity.MarketingTagRuleLog;
import com.syrizo.scrm.dal.marketing.mapper.MarketingAddFriendLogMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingJoinMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardStageMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingTagRuleItemMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingTagRuleLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.FriendFissionService;
import com.syrizo.scrm.event.service.dto.Welcome;
import com.syrizo.scrm.event.utils.MsgLock;
import com.syrizo.scrm.friendfission.dto.BillboardResultDto;
import com.syrizo.scrm.friendfission.dto.CreateBillboardReqDto;
import com.syrizo.scrm.friendfission.dto.FissionBillboardDto;
import com.syrizo.scrm.friendfission.dto.FissionSwitchDto;
import com.syrizo.scrm.friendfission.service.FissionPlanService;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;
import com.syrizo.scrm.marketing.service.MarketingConfigService;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @description 关于裂变的回复语处理逻辑
 */
@Service
public class FriendFissionServiceImpl implements FriendFissionService {
    private static final Logger log = LoggerFactory.getLogger(FriendFissionServiceImpl.class);

    /**
     * Welcome-text placeholder for the added contact's own name; it is filled only when the text
     * contains it, and becomes empty when the contact row is missing.
     */
    public static final String NICKNAME = "${nickname}";

    /**
     * Welcome-text placeholder for the context timestamp, written as yyyy-MM-dd in the JVM default
     * locale.
     */
    public static final String DATE = "${date}";

    /**
     * Welcome-text placeholder for the inviter's name; it becomes empty when the context has no
     * pContactId or the inviter's contact row is missing.
     */
    public static final String INVITE_NAME = "${inviteName}";

    /**
     * Title of the link card built by newLink; desc and picUrl below fill the same card.
     */
    @Value("${friend-fission.h5.title}")
    private String h5Title;

    @Value("${friend-fission.h5.desc}")
    private String desc;

    @Value("${friend-fission.h5.picUrl}")
    private String picUrl;

    /**
     * A single fixed key shared by getTags and addTag, so every plan and corp contends for the
     * same lock.
     */
    private static final String LOCK_KEY = "fission:markTag";

    /**
     * Passed to msgLock.locked as the lock time and also used as the wait, in seconds, when the
     * lock is not obtained.
     */
    private static final long LOCK_TIME = 1;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private MarketingConfigService marketingConfigService;

    @Autowired
    private MarketingPlanMapper marketingPlanMapper;

    /**
     * Add-friend log rows are the source for help-success counts: querySuccessShareCount and
     * queryHelpSuccessCount read them, and markHelpFailed changes them.
     */
    @Autowired
    private MarketingAddFriendLogMapper addFriendLogMapper;

    @Autowired
    private MarketingTagRuleItemMapper tagRuleItemMapper;

    /**
     * Participation rows per contact, holding addCount, reachStage, pContactId and the generated
     * poster URL.
     */
    @Autowired
    private MarketingJoinMapper joinMapper;

    @Autowired
    private MarketingRewardMapper rewardMapper;

    @Autowired
    private MarketingChannelMapper marketingChannelMapper;

    @Autowired
    private WeworkContactLogMapper contactLogMapper;

    @Autowired
    private RemindService remindService;

    @Autowired
    private ContactOpService contactOpService;

    @Autowired
    private FissionPlanService fissionPlanService;

    @Autowired
    private MaterialManagerService materialManagerService;

    @Autowired
    private MarketingTagRuleLogMapper tagRuleLogMapper;

    @Autowired
    private WeworkTagMapper weworkTagMapper;

    @Autowired
    private MarketingRewardStageMapper rewardStageMapper;

    @Autowired
    private MsgLock msgLock;

    /**
     * Returns null when the plan is missing, is not a friend-fission plan, is draft or deleted, or
     * has no usable config. Otherwise it returns text and/or an attachment list, and that list may
     * be empty.
     */
    @Override
    public Welcome getWelcome() {
        ReplyContext ctx = ReplyContextUtil.get();
        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();
        Integer planType = ctx.getPlanType();

        if (planId == null) {
            log.info("getWelcome: 活码不存在或已删除");
            return null;
        }

        if (Objects.isNull(planType) || planType != PlanType.FRIEND_FISSION_PLAN.getValue()) {
            log.info("getWelcome: 当前非好友裂变, planId:{}", planId);
            return null;
        }

        // This check uses the draft and deleted flags, while getRemarkFormat and getTags use
        // isPlanActive instead.
        if (ctx.getIsFissionDraft() == 1 || ctx.getIsFissionDeleted() == 1) {
            log.info("getWelcome: 活码当前未生效, planId:{}", planId);
            return null;
        }

        // Must run before newBillboard, because getReplyType may set ctx.fissionSuccess and the
        // poster request passes that flag on as assistantSuccess.
        Integer type = getReplyType();
        MarketingConfig config = marketingConfigService.getMarketingPlanConfig(bizId, corpId, planId, type);
        if (Objects.isNull(config)) {
            log.info("getWelcome: 活码未配置欢迎语, planId:{}", planId);
            return null;
        }

        String configJson = config.getConfigJson();
        if (StringUtils.isBlank(configJson)) {
            log.info("getWelcome: 活码未配置欢迎语, planId:{}, marketingConfigId:{}", planId, config.getId());
            return null;
        }

        FriendWelcomeDto welcomeDto;
        // A parse failure is logged and turns into a null welcome rather than an exception.
        try {
            welcomeDto = JacksonUtil.str2Obj(configJson, FriendWelcomeDto.class);
        } catch (IOException e) {
            log.info("getWelcome: 解析好友欢迎语失败, json:{}", configJson, e);
            return null;
        }
        if (welcomeDto == null) {
            log.info("getWelcome: 活码未配置欢迎语, planId:{}, configId:{}", planId, config.getId());
            return null;
        }
        List<AttachmentDto> attachmentDtos = welcomeDto.getAttachments();
        // The config is usable only if it has non-blank text or at least one attachment.
        if (StringUtils.isBlank(welcomeDto.getText()) && CollectionUtils.isEmpty(attachmentDtos)) {
            log.info("getWelcome: 活码未配置欢迎语回复内容, planId:{}, configId:{}", planId, config.getId());
            return null;
        }

        // Only attachments with msgType "image" are carried over, each re-resolved to a media id;
        // other types are dropped, and images without a media id are skipped.
        List<AttachmentDto> dtoList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(attachmentDtos)) {
            for (AttachmentDto dto : attachmentDtos) {
                if ("image".equals(dto.getMsgType())) {
                    AttachmentDto imageDto = newImage(dto.getUrl());
                    if (Objects.nonNull(imageDto)) {
                        dtoList.add(imageDto);
                    }
                }
            }
        }
        // The link and poster are added only while fission is running and enabled, which matches
        // the cases where getReplyType does not return FINISH_REPLY.
        if (!ctx.isFissionEnd() && ctx.getIsFissionEnabled() == 1) {
            AttachmentDto linkDto = newLink(planId);
            if (Objects.nonNull(linkDto)) {
                dtoList.add(linkDto);
            }
            AttachmentDto billboardDto = newBillboard();
            if (Objects.nonNull(billboardDto)) {
                dtoList.add(billboardDto);
            }
        }
        Welcome result = new Welcome();
        // When the text is blank the result's text stays unset, and only the attachments are
        // returned.
        if (StringUtils.isNotBlank(welcomeDto.getText())) {
            Map<String, String> model = getModel(welcomeDto.getText());
            String text = TemplateReplaceUtil.render(welcomeDto.getText(), model);
            log.info("getWelcome: 欢迎语：{}, planId:{}", text, planId);
            result.setText(text);
        }
        result.setAttachments(dtoList);

        return result;
    }

    /**
     * Resolves the URL to an image media id through materialManagerService; returns null when no
     * media id is obtained, so the caller skips that image.
     */
    private AttachmentDto newImage(String url) {
        ReplyContext ctx = ReplyContextUtil.get();
        String mediaId =
                materialManagerService.getMediaId(ctx.getBizId(), ctx.getCorpId(), url, "image");
        if (StringUtils.isBlank(mediaId)) {
            log.info("newImage: mediaId is null, url: {}, ctx:{}", url, ctx);
            return null;
        }
        AttachmentDto imageDto = new AttachmentDto();
        imageDto.setMsgType("image");
        imageDto.setImageMediaId(mediaId);
        imageDto.setUrl(url);
        return imageDto;
    }

    /**
     * Looks up the plan's channel row with channel id -1 and wraps its URL in a link card using
     * the configured title, description and picture; returns null when the URL is blank.
     */
    private AttachmentDto newLink(Long planId) {
        MarketingChannel marketingChannel = marketingChannelMapper.selectByPlanIdAndChannelId(planId,
                NumberUtils.LONG_MINUS_ONE);
        String url = marketingChannel.getUrl();
        if (StringUtils.isBlank(url)) {
            log.info("newLink: 链接url为空, planId:{}", planId);
            return null;
        }
        AttachmentDto linkDto = new AttachmentDto();
        linkDto.setMsgType("link");
        linkDto.setUrl(url);
        linkDto.setPicUrl(picUrl);
        linkDto.setTitle(h5Title);
        linkDto.setDesc(desc);
        return linkDto;
    }

    /**
     * Reuses the contact's existing poster when its stored URL still resolves to a media id.
     * Otherwise it picks one configured poster template at random and asks fissionPlanService to
     * render a personal poster from the context.
     */
    private AttachmentDto newBillboard() {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();
        String contactId = ctx.getContactId();
        Long channelId = ctx.getChannelId();
        String weworkUserNum = ctx.getWeworkUserNum();
        boolean isFissionSuccess = ctx.isFissionSuccess();
        Date addTime = ctx.getTimestamp();
        boolean isNewCustomer = ctx.isNewCustomer();
        String pContactId = ctx.getPContactId();
        String bgResultUrl = joinMapper.selectBgResultUrlByCorpIdPlanIdAndContactId(corpId, planId, contactId);
        // A stored URL that no longer yields a media id falls through, and a new poster is
        // generated.
        if (StringUtils.isNotBlank(bgResultUrl)) {
            String mediaId = materialManagerService.getMediaId(ctx.getBizId(), corpId, bgResultUrl,
                    "image");
            log.info("newBillboard: 已经有海报, bgResultUrl:{}, mediaId:{}, planId:{}", bgResultUrl, mediaId, planId);
            if (StringUtils.isNotBlank(mediaId)) {
                return newBillboard(bgResultUrl, mediaId);
            }
        }
        List<FissionBillboardDto> billboardDtos = marketingConfigService.getBillboardConfig(corpId, planId);
        if (CollectionUtils.isEmpty(billboardDtos)) {
            log.info("newBillboard: 未配置海报, planId:{}", planId);
            return null;
        }
        // Shuffling the list and taking index 0 gives a random template when several are
        // configured; a single template is always chosen.
        Collections.shuffle(billboardDtos);
        FissionBillboardDto fissionBillboardDto = billboardDtos.get(0);
        MarketingPlan marketingPlan = marketingPlanMapper.selectByPrimaryKey(ctx.getPlanId());
        CreateBillboardReqDto createBillboardReqDto = new CreateBillboardReqDto();
        createBillboardReqDto.setModel(3);
        createBillboardReqDto.setFissionBillboardDto(fissionBillboardDto);
        createBillboardReqDto.setChannelId(channelId);
        createBillboardReqDto.setWeworkUserNum(weworkUserNum);
        createBillboardReqDto.setContactId(contactId);
        createBillboardReqDto.setMarketingPlan(marketingPlan);
        createBillboardReqDto.setAssistantSuccess(isFissionSuccess);
        createBillboardReqDto.setAddFriendTime(addTime);
        createBillboardReqDto.setIsNewCustomer(isNewCustomer ? 1 : 0);
        createBillboardReqDto.setPContactId(pContactId);

        BillboardResultDto billboardResultDto;
        // Any exception from poster generation is logged and yields null, so the welcome is still
        // sent without a poster.
        try {
            billboardResultDto = fissionPlanService.createBillboard(createBillboardReqDto);
            log.info("newBillboard: 生成海报：{}, planId:{}", billboardResultDto, planId);
        } catch (Exception ex) {
            log.info("newBillboard: billboardResultDto:{}生成专属海报失败:", createBillboardReqDto, ex);
            return null;
        }
        // Both a picture URL and a media id are required; if either is blank, no poster is
        // attached.
        if (Objects.nonNull(billboardResultDto) && StringUtils.isNotBlank(billboardResultDto.getPicUrl())
                && StringUtils.isNotBlank(billboardResultDto.getMediaId())) {
            return newBillboard(billboardResultDto.getPicUrl(), billboardResultDto.getMediaId());
        }
        return null;
    }

    /**
     * Wraps an already-resolved poster as an image attachment.
     */
    private AttachmentDto newBillboard(String url, String mediaId) {
        AttachmentDto billboardDto = new AttachmentDto();
        billboardDto.setMsgType("image");
        billboardDto.setUrl(url);
        billboardDto.setImageMediaId(mediaId);
        return billboardDto;
    }

    /**
     * Builds the placeholder-to-value map for TemplateReplaceUtil.render. The name and date
     * lookups run only for placeholders present in the text, but both reward-count queries run on
     * every call.
     */
    private Map<String, String> getModel(String format) {
        ReplyContext ctx = ReplyContextUtil.get();

        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        String contactId = ctx.getContactId();
        Long planId = ctx.getPlanId();
        String pContactId = ctx.getPContactId();

        Map<String, String> model = new HashMap<>();

        if (format.contains(DATE)) {
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(ctx.getTimestamp());
            model.put(DATE, date);
        }
        // 处理昵称 ${nickname}
        if (format.contains(NICKNAME)) {
            WeworkContact contact = weworkContactMapper.queryWeworkContact(bizId, corpId, contactId);
            if (Objects.nonNull(contact)) {
                model.put(NICKNAME, contact.getName());
            } else {
                model.put(NICKNAME, "");
            }
        }

        if (format.contains(INVITE_NAME)) {
            if (Objects.nonNull(pContactId)) {
                WeworkContact contact = weworkContactMapper.queryWeworkContact(bizId, corpId, pContactId);
                if (Objects.nonNull(contact)) {
                    model.put(INVITE_NAME, contact.getName());
                } else {
                    model.put(INVITE_NAME, "");
                }
            } else {
                model.put(INVITE_NAME, "");

            }
        }

        // 查询每一阶奖品的总数
        Map<Integer, Integer> rewardStageMap = rewardStageMapper.getStageRewardCountByPlanId(planId);
        // 查询每一阶已经领取了的奖品数
        Map<Integer, Integer> receiveStageRewardCountMap = rewardMapper.getStageReceivedRewardCount(corpId, planId);
        // The cache maps a stage number to its remaining-reward placeholder. For each placeholder
        // found in the text, the value is total minus received, floored at 0. For example, 10
        // total and 4 received gives "6", while 10 total and 12 received gives "0".
        Map<Integer, String> restBonusMap = FriendFissionRestBonus.getCache();
        for (Map.Entry<Integer, String> e : restBonusMap.entrySet()) {
            Integer key = e.getKey();
            String value = e.getValue();
            if (format.contains(value)) {
                // A stage with no reward-total entry counts as 0 total; MapUtils.getObject gives 0
                // for an absent key or a null received map.
                int rewardCount = rewardStageMap.get(key) == null ? 0 : rewardStageMap.get(key);
                int receiveCount = MapUtils.getObject(receiveStageRewardCountMap, key, 0);
                int resetCount = Math.max(rewardCount - receiveCount, 0);
                model.put(value, String.valueOf(resetCount));
            }
        }

        return model;
    }

    /**
     * 根据裂变状态确定欢迎语的配置类型
     */
    private Integer getReplyType() {
        // Picks the reply config type, checking in this order: finished or disabled gives
        // FINISH_REPLY; no inviter, or self-invite, gives SPREAD_REPLY; an earlier help success
        // gives REPEAT_INVITE_REPLY; the new-customer limit off, or a new customer, gives
        // SUCCESS_INVITE_REPLY; otherwise it gives LIMIT_NEW_CUSTOMER_REPLY.
        ReplyContext ctx = ReplyContextUtil.get();

        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();
        String contactId = ctx.getContactId();
        boolean isNewCustomer = ctx.isNewCustomer();
        String pContactId = ctx.getPContactId();

        log.info("getReplyType: ctx:{}", ctx);
        if (ctx.isFissionEnd() || ctx.getIsFissionEnabled() == 0) {
            log.info("getReplyType: 活动已结束或被禁用，planId:{}", planId);
            // MarketingConfigType.FINISH_REPLY
            return MarketingConfigType.FINISH_REPLY.getValue();
        } else {
            // A contact who scans their own poster (pContactId equal to contactId) is treated like
            // one with no inviter and gets the spread reply.
            if (Objects.isNull(pContactId) || pContactId.equals(contactId)) {
                log.info("getReplyType: 发送裂变话术, planId:{}", planId);
                // MarketingConfigType.SPREAD_REPLY
                return MarketingConfigType.SPREAD_REPLY.getValue();
            } else {
                // A null count is treated as no earlier success.
                Integer successCount = addFriendLogMapper.queryHelpSuccessCount(corpId, planId, contactId, ctx.getTimestamp());
                if (Objects.nonNull(successCount) && successCount > 0) {
                    log.info("getReplyType: 助力成功过，重复助力, planId:{}", planId);
                    // MarketingConfigType.REPEAT_INVITE_REPLY
                    return MarketingConfigType.REPEAT_INVITE_REPLY.getValue();
                }

                // 开启的时候只有通过新用户助力，才算成功
                boolean isNewCustomerOpen = isNewCustomerOpen(corpId, planId);
                log.info("getReplyType: 新客户才能助力开关：{}", isNewCustomerOpen);

                // 未开启的时候，正常操作
                if (!isNewCustomerOpen) {
                    log.info("getReplyType: 助力成功, 被助力好友:{}, planId:{}", pContactId, planId);
                    // Setting the success flag here is a side effect read later by newBillboard in
                    // the same request; isInviteSuccess repeats the same decision for
                    // incrInviteCount.
                    ctx.setFissionSuccess(true);
                    // MarketingConfigType.SUCCESS_INVITE_REPLY
                    return MarketingConfigType.SUCCESS_INVITE_REPLY.getValue();
                }

                // 新客户去助力
                if (isNewCustomer) {
                    log.info("getReplyType: 助力成功, 被助力好友:{}, planId:{}", pContactId, planId);
                    ctx.setFissionSuccess(true);
                    // MarketingConfigType.SUCCESS_INVITE_REPLY
                    return MarketingConfigType.SUCCESS_INVITE_REPLY.getValue();
                } else {
                    // With the limit on, an existing customer's add gets this reply, and the
                    // success flag is left as it was.
                    log.info("getReplyType: 发送新客户才能助力话术, planId:{}", planId);
                    return MarketingConfigType.LIMIT_NEW_CUSTOMER_REPLY.getValue();
                }
            }
        }
    }

    /**
     * Reads only the plan's end time and ignores the context except for logging. A null plan or
     * null end time counts as not ended; the end counts as reached only when it is strictly before
     * now.
     */
    @Override
    public boolean isMarketingEndTime(MarketingPlan marketingPlan) {
        ReplyContext ctx = ReplyContextUtil.get();
        Long planId = ctx.getPlanId();

        if (Objects.nonNull(marketingPlan) && Objects.nonNull(marketingPlan.getEndTime())
                && marketingPlan.getEndTime().before(new Date())) {
            log.info("isMarketingEnd: 活动已到期，planId:{}", planId);
            return true;
        }
        return false;
    }

    /**
     * Sums the remaining rewards per stage and reports true only when the sum is 0.
     */
    @Override
    public boolean isMarketingNoReward() {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();

        List<MarketingRewardStage> rewardStages = rewardStageMapper.getRewarrdStage(corpId, planId);
        // A plan with no stage rows returns false, so it is not treated as out of rewards.
        if (CollectionUtils.isEmpty(rewardStages)) {
            log.warn("isMarketingNoReward: 活动查不到奖品总数记录：{}", ctx);
            return false;
        }
        // 剩余奖品总数
        int remainCount = 0;
        // 查出每一阶已经领取的奖品数
        Map<Integer, Integer> stageCountMap = rewardMapper.getStageReceivedRewardCount(corpId, planId);
        // Over-received stages add nothing instead of reducing the sum. For example, stages with 5
        // and 3 rewards and 6 and 1 received give 0 + 2 = 2, so the result is false.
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
     * Returns the AUTO_REMARK config JSON string unparsed as the remark format, or null under the
     * same plan guards as getTags.
     */
    @Override
    public String getRemarkFormat() {
        ReplyContext ctx = ReplyContextUtil.get();

        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();
        Integer planType = ctx.getPlanType();

        if (planId == null) {
            log.info("getRemarkFormat： 活码不存在或已删除");
            return null;
        }

        if (Objects.isNull(planType) || planType != PlanType.FRIEND_FISSION_PLAN.getValue()) {
            log.info("getRemarkFormat: 当前非好友裂变, planId:{}", planId);
            return null;
        }

        // isPlanActive is the gate here, unlike the draft and deleted flags used by getWelcome.
        if (!ctx.isPlanActive()) {
            log.info("getRemarkFormat："
                    + "活码当前未生效, planId:{}", planId);
            return null;
        }

        MarketingConfig marketingConfig =
                marketingConfigService.getMarketingPlanConfig(bizId, corpId, planId, MarketingConfigType.AUTO_REMARK.getValue());
        if (marketingConfig == null) {
            log.info("getRemarkFormat: remark marketing config is null, planId:{}", planId);
            return null;
        }
        String remarkConfig = marketingConfig.getConfigJson();
        if (StringUtils.isBlank(remarkConfig)) {
            log.info("getRemarkFormat: remarkConfig is empty, planId: {}", planId);
            return null;
        }

        return remarkConfig;
    }

    /**
     * Returns the tag ids of the plan's ALL-type rules for the added contact, with deleted tags
     * removed. It returns null when the plan guards fail, auto-tagging is off, or no tags remain.
     */
    @Override
    public List<String> getTags() {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();
        Integer planType = ctx.getPlanType();

        if (planId == null) {
            log.info("getTags: 活码不存在或已删除");
            return null;
        }

        if (Objects.isNull(planType) || planType != PlanType.FRIEND_FISSION_PLAN.getValue()) {
            log.info("getTags: 当前非好友裂变, planId:{}", planId);
            return null;
        }

        if (!ctx.isPlanActive()) {
            log.info("getTags: 活码当前未生效, planId:{}", planId);
            return null;
        }

        boolean isAutoTagOpen = isAutoTagOpen(corpId, planId);
        if (!isAutoTagOpen) {
            log.info("getTags：自动打标签开关已关闭, planId:{}", planId);
            return null;
        }
        // 打标签规则，{@link FriendFissionTagRule}
        // 无限制，有新好友加进来就打
        List<String> ruleTagIds =
                tagRuleItemMapper.queryRuleTagsByType(corpId, planId, FriendFissionTagRule.ALL.getValue(),
                        ctx.getContactId());
        if (CollectionUtils.isEmpty(ruleTagIds)) {
            log.info("getTags: 无法查询到标签, planId:{}", planId);
            return null;
        }
        ruleTagIds = weworkTagMapper.filterIsDeletedTag(corpId, ruleTagIds);
        if (CollectionUtils.isEmpty(ruleTagIds)) {
            log.warn("getTags: {}没有可用的标签配置, planId:{}", ctx.getWeworkUserId(), planId);
            return null;
        }
        log.info("getTags: 满足条件的标签列表：{}, ctx:{}", ruleTagIds, ctx);
        // If the lock is not obtained, the method waits LOCK_TIME seconds and then returns the
        // tags anyway; the lock result never stops the return.
        if (!(msgLock.locked(LOCK_KEY, LOCK_TIME))) {
            log.info("getTags: lock failed, planId:{}", planId);
            try {
                TimeUnit.SECONDS.sleep(LOCK_TIME);
            } catch (InterruptedException e) {
                log.error("getTags: 线程中断", e);
                // Restores the interrupt flag so callers up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }

        return ruleTagIds;
    }

    /**
     * True only when the switch config exists and enableAttachTag equals 1; a null config or null
     * flag means off.
     */
    private boolean isAutoTagOpen(String corpId, Long planId) {
        FissionSwitchDto fissionSwitchDto = marketingConfigService.getSwitchConfig(corpId, planId);
        return Objects.nonNull(fissionSwitchDto)
                && Objects.nonNull(fissionSwitchDto.getEnableAttachTag())
                && fissionSwitchDto.getEnableAttachTag().equals(NumberUtils.INTEGER_ONE);
    }

    /**
     * True only when isLimitNewCustomer equals 1; a missing config or flag means any customer's
     * help counts.
     */
    private boolean isNewCustomerOpen(String corpId, Long planId) {
        FissionSwitchDto fissionSwitchDto = marketingConfigService.getSwitchConfig(corpId, planId);
        return Objects.nonNull(fissionSwitchDto)
                && Objects.nonNull(fissionSwitchDto.getIsLimitNewCustomer())
                && fissionSwitchDto.getIsLimitNewCustomer().equals(NumberUtils.INTEGER_ONE);
    }


    /**
     * Finds the contact's plan from the contact log. When the plan's invalidOnDisfollow switch is
     * 1, it withdraws the help, soft-deletes the contact's participation and recounts the
     * inviter's addCount. It returns true whenever that switch is on, even if no participation row
     * exists.
     */
    @Override
    public boolean onDelFollowUser() {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        String contactId = ctx.getContactId();
        String weworkUserNum = ctx.getWeworkUserNum();
        log.info("onDelFollowUser: ctx:{}", ctx);
        Long planId = contactLogMapper.queryPlanId(corpId, contactId, weworkUserNum);
        if (Objects.isNull(planId)) {
            log.info("onDelFollowUser: planId is null");
            return false;
        }
        log.info("onDelFollowUser: planId:{}", planId);

        FissionSwitchDto fissionSwitchDto = marketingConfigService.getSwitchConfig(corpId, planId);
        if (Objects.isNull(fissionSwitchDto)) {
            log.info("onDelFollowUser: fissionSwitchDto is null");
            return false;
        }
        // 0关闭 1开启
        Integer invalidOnDisfollow = fissionSwitchDto.getInvalidOnDisfollow();
        if (Objects.isNull(invalidOnDisfollow)) {
            log.info("onDelFollowUser: invalidOnDisfollow is null");
            return false;
        }
        // Any value other than 1, such as the off value 0, returns false and changes nothing.
        if (invalidOnDisfollow.equals(NumberUtils.INTEGER_ONE)) {
            // The inviter from the add log is a fallback; the participation row's pContactId, when
            // present, replaces it below.
            MarketingAddFriendLog addFriendLog = addFriendLogMapper.queryFissionAddLog(corpId, planId, contactId, weworkUserNum);
            String pContactId = null;
            if (addFriendLog != null) {
                pContactId = addFriendLog.getPContactId();
            }
            // Runs before the inviter recount below, so that querySuccessShareCount sees this row
            // in its updated state.
            addFriendLogMapper.markHelpFailed(corpId, planId, contactId, weworkUserNum);
            // 获取参与明细
            MarketingJoin existJoin = joinMapper.selectByCorpIdPlanIdAndContactId(corpId, planId, contactId);
            log.info("onDelFollowUser: existJoin:{},planId:{}", existJoin, planId);
            if (Objects.nonNull(existJoin)) {
                // A fresh object that carries only the id and changed fields makes the selective
                // update touch just those columns.
                MarketingJoin join = new MarketingJoin();
                join.setId(existJoin.getId());
                join.setIsDeleted(NumberUtils.INTEGER_ONE);
                join.setDeleteTime(new Date());
                joinMapper.updateByPrimaryKeySelective(join);
                // 好友删除后，重新统计邀请人的助力成功数量
                if (StringUtils.isNotBlank(existJoin.getPContactId())) {
                    pContactId = existJoin.getPContactId();
                }
                if (StringUtils.isNotBlank(pContactId)) {
                    MarketingJoin pContactJoin = joinMapper.selectByCorpIdPlanIdAndContactId(corpId, planId, pContactId);
                    log.info("onDelFollowUser: pContactJoin:{},planId:{}", pContactJoin, planId);
                    // The inviter is recounted only when its stored addCount is above 0. The count
                    // is rebuilt from the success logs rather than decremented, so repeated
                    // deletes cannot push it below the true count.
                    if (Objects.nonNull(pContactJoin)  && pContactJoin.getAddCount() > 0) {
                        MarketingJoin pJoin = new MarketingJoin();
                        pJoin.setId(pContactJoin.getId());
                        // 根据助力成功的记录重新计数
                        int addCount = addFriendLogMapper.querySuccessShareCount(corpId, planId, pContactJoin.getContactId());
                        pJoin.setAddCount(addCount);
                        pJoin.setUpdateTime(new Date());
                        joinMapper.updateByPrimaryKeySelective(pJoin);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs after an add; for a friend-fission plan it always writes the add-friend log, even when
     * the plan is inactive. Stage, reminder and tag work happen only for an active plan where this
     * add counts as a success with an inviter.
     */
    @Override
    public void incrInviteCount() {
        ReplyContext ctx = ReplyContextUtil.get();
        if (ctx.getPlanId() == null) {
            return;
        }

        if (ctx.getPlanType() == null || ctx.getPlanType() != PlanType.FRIEND_FISSION_PLAN.getValue())  {
            return;
        }

        // 判断本次是否助力成功
        isInviteSuccess();

        // 记录加好友日志
        addFriendLog();

        // 未生效，直接返回
        if (!ctx.isPlanActive()) {
            // Reached only after the log row is written, so inactive plans still keep the add
            // history.
            return;
        }

            // The inviter's participation row, not the new contact's, is the one credited.
            if (ctx.isFissionSuccess() && !StringUtils.isBlank(ctx.getPContactId())) {
                MarketingJoin join =
                        joinMapper.selectByCorpIdPlanIdAndContactId(ctx.getCorpId(), ctx.getPlanId(), ctx.getPContactId());
                if (join == null) {
                    return;
                }
                // tryReachStage updates addCount and reachStage on this same join object, and
                // addTag then reads those updated values.
                boolean reachStage = tryReachStage(join);
                if (reachStage) {
                    // 达成阶梯，推送提醒给对应成员
                    remindReachStage(join);
                }
                // 根据邀请人数和达成阶梯打标签
                addTag(join);
            }

    }

    /**
     * Repeats getReplyType's success branches without choosing a reply type. It only sets
     * fissionSuccess to true and leaves the flag as it was in every other case, so a true value
     * set earlier in the same context stays.
     */
    private void isInviteSuccess() {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();
        String contactId = ctx.getContactId();
        boolean isNewCustomer = ctx.isNewCustomer();
        String pContactId = ctx.getPContactId();

        log.info("isInviteSuccess: ctx:{}", ctx);
        if (ctx.isFissionEnd() || ctx.getIsFissionEnabled() == 0) {
            log.info("isInviteSuccess: 活动已结束或被禁用，planId:{}", planId);
            return;
        } else {
            // No inviter, or a self-invite, is never a help success.
            if (Objects.isNull(pContactId) || pContactId.equals(contactId)) {
                return;
            }

            // A contact who has already helped successfully does not count again.
            Integer successCount = addFriendLogMapper.queryHelpSuccessCount(corpId, planId, contactId, ctx.getTimestamp());
            if (Objects.nonNull(successCount) && successCount > 0) {
                log.info("isInviteSuccess: 助力成功过，重复助力, planId:{}", planId);
                return;
            }

            // 开启的时候只有通过新用户助力，才算成功
            boolean isNewCustomerOpen = isNewCustomerOpen(corpId, planId);
            log.info("isInviteSuccess: 新客户才能助力开关：{}", isNewCustomerOpen);

            // 未开启的时候，正常操作
            if (!isNewCustomerOpen) {
                log.info("isInviteSuccess: 助力成功, 被助力好友:{}, planId:{}", pContactId, planId);
                ctx.setFissionSuccess(true);
                return;
            }

            // 新客户去助力，则算上
            if (isNewCustomer) {
                log.info("isInviteSuccess: 助力成功, 被助力好友:{}, planId:{}", pContactId, planId);
                ctx.setFissionSuccess(true);
            }
        }
    }

    /**
     * Maps the applied tag ids to the plan's tag rule ids and inserts one rule-log row per rule id
     * for the given contact. It is skipped under the same plan guards as getTags, or when no rule
     * matches.
     */
    @Override
    public void addTagLog(List<String> tagList, String contactId) {

        ReplyContext ctx = ReplyContextUtil.get();
        Long planId = ctx.getPlanId();
        Integer planType = ctx.getPlanType();
        String corpId = ctx.getCorpId();

        if (planId == null) {
            log.info("addTagLog: 活码不存在或已删除");
            return;
        }

        if (Objects.isNull(planType) || planType != PlanType.FRIEND_FISSION_PLAN.getValue()) {
            log.info("addTagLog: 当前非好友裂变, planId:{}", planId);
            return;
        }

        if (!ctx.isPlanActive()) {
            log.info("addTagLog: 活码当前未生效，且活动未结束, planId:{}", planId);
            return;
        }

        List<Long> tagRuleIds = tagRuleItemMapper.queryTagRuleIdsByTagList(corpId, planId, tagList);
        if (CollectionUtils.isEmpty(tagRuleIds)) {
            log.info("addTagLog: 无标签规则id, planId:{}", planId);
            return;
        }

        // 查出所有的标签对应的ruleId后，生成标签规则日志
        List<MarketingTagRuleLog> logList = Lists.newArrayList();
        for (Long tagRuleId : tagRuleIds) {
            // Inside this loop the local name log is the rule-log entity, not the class logger.
            MarketingTagRuleLog log = newRuleTagLog(tagRuleId, contactId);
            logList.add(log);
        }
        tagRuleLogMapper.batchInsert(logList);
    }

    /**
     * Tags the inviter (pContactId) using the rules matched by the join's success count and
     * reached stage, then records rule logs. It does nothing when auto-tagging is off or no live
     * tags match.
     */
    private void addTag(MarketingJoin join) {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();
        String pContactId = ctx.getPContactId();
        Long bizId = ctx.getBizId();
        String weworkUserId = ctx.getWeworkUserId();

        boolean isAutoTagOpen = isAutoTagOpen(corpId, planId);
        if (!isAutoTagOpen) {
            log.info("addTag：自动打标签开关已关闭, planId:{}", planId);
            return;
        }

        // 助力成功的人数
        Integer inviteCount = join.getAddCount();
        log.info("addTag: 已经助力成功的人数：{}, planId:{}", inviteCount, planId);

        // 已经达成的阶梯
        Integer reachStage = join.getReachStage();
        log.info("addTag: ：已经达成的阶梯:{}, planId:{}", reachStage, planId);

        List<String> tagList =
                tagRuleItemMapper.queryTagsByInviteAndStage(corpId, planId, inviteCount, reachStage, pContactId);
        if (CollectionUtils.isEmpty(tagList)) {
            log.warn("addTag: tag list is empty, ctx: {}", ctx);
            return;
        }
        tagList = weworkTagMapper.filterIsDeletedTag(corpId, tagList);
        if (CollectionUtils.isEmpty(tagList)) {
            log.warn("addTag: {}没有可用的标签配置, planId:{}", ctx.getWeworkUserId(), planId);
            return;
        }
        log.info("addTag: 满足条件的标签列表：{}, ctx:{}", tagList, ctx);
        // The member is the context's weworkUserId, meaning the member who received this add,
        // while the tagged contact is the inviter.
        ModifyTagDto params = new ModifyTagDto();
        params.setBizId(bizId);
        params.setCorpId(corpId);
        params.setWeworkUserId(weworkUserId);
        params.setContactId(pContactId);
        params.setAddTagIds(tagList);

        // 加锁，未拿到锁时等待后继续
        if (!(msgLock.locked(LOCK_KEY, LOCK_TIME))) {
            // When the lock is not obtained, the method waits LOCK_TIME seconds and then tags
            // anyway.
            log.info("addTag: lock failed, planId:{}", planId);
            try {
                TimeUnit.SECONDS.sleep(LOCK_TIME);
            } catch (InterruptedException e) {
                log.error("addTag: 线程中断", e);
                Thread.currentThread().interrupt();
            }
        }
        log.info("addTag: 打标签:{}", params);
        // Failures in tagging or in the rule log are logged and swallowed, so incrInviteCount
        // still completes.
        try {
            contactOpService.modifyTag(params);
            // Calls the public addTagLog, which checks the plan guards again against the same
            // context before inserting.
            FriendFissionServiceImpl.this.addTagLog(tagList, pContactId);
        } catch (Exception e) {
            log.error("addTag: 修改客户标签失败", e);
        }
    }

    /**
     * Builds an undeleted rule-log row stamped with the context's biz, corp and plan and the
     * current time.
     */
    private MarketingTagRuleLog newRuleTagLog(Long tagRuleId, String contactId) {
        ReplyContext ctx = ReplyContextUtil.get();

        MarketingTagRuleLog ruleLog = new MarketingTagRuleLog();
        ruleLog.setBizId(ctx.getBizId());
        ruleLog.setCorpId(ctx.getCorpId());
        ruleLog.setPlanId(ctx.getPlanId());
        ruleLog.setContactId(contactId);
        ruleLog.setTagRuleId(tagRuleId);
        ruleLog.setCreateTime(new Date());
        ruleLog.setUpdateTime(new Date());
        ruleLog.setIsDeleted(0);
        return ruleLog;
    }

    /**
     * Persists one add-friend row per call from the context. isSuccess reflects fissionSuccess as
     * left by isInviteSuccess, which is why incrInviteCount calls that first.
     */
    private void addFriendLog() {
        ReplyContext ctx = ReplyContextUtil.get();
        log.info("记录活动加好友日志, ctx={}", ctx);
        MarketingAddFriendLog  marketingAddFriendLog = new MarketingAddFriendLog();
        marketingAddFriendLog.setBizId(ctx.getBizId());
        marketingAddFriendLog.setCorpId(ctx.getCorpId());
        marketingAddFriendLog.setWeworkUserNum(ctx.getWeworkUserNum());
        marketingAddFriendLog.setContactId(ctx.getContactId());
        marketingAddFriendLog.setAddFriendTime(ctx.getTimestamp());
        marketingAddFriendLog.setPlanId(ctx.getPlanId());
        marketingAddFriendLog.setPlanNum(ctx.getPlanNum());
        marketingAddFriendLog.setChannelId(ctx.getChannelId());
        marketingAddFriendLog.setPContactId(ctx.getPContactId());
        marketingAddFriendLog.setIsNewCustomer(ctx.isNewCustomer());
        marketingAddFriendLog.setIsSuccess(ctx.isFissionSuccess());
        marketingAddFriendLog.setCreateTime(new Date());
        marketingAddFriendLog.setUpdateTime(new Date());
        marketingAddFriendLog.setIsDeleted(0);
        marketingAddFriendLog.setDeleteTime(null);
        addFriendLogMapper.insertSelective(marketingAddFriendLog);
    }

    /**
     * Recounts the inviter's successful helps from the logs, stores the count on the join, and
     * marks any newly reached reward stages. It returns true when at least one stage was reached.
     */
    private boolean tryReachStage(MarketingJoin join) {
        boolean flag = false;
        Date now = new Date();
        // For example, 3 success rows give addCount 3, and isReachStage then looks for stages
        // whose threshold 3 satisfies.
        int count = addFriendLogMapper.querySuccessShareCount(join.getCorpId(), join.getPlanId(), join.getContactId());
        join.setAddCount(count);
        join.setUpdateTime(now);
        List<MarketingReward> reachedStages =
                rewardMapper.isReachStage(join.getPlanId(), join.getCorpId(), join.getContactId(), count, now);

        if (CollectionUtils.isNotEmpty(reachedStages)) {
            // 当前达成的阶段
            List<Long> ids = reachedStages.stream().map(MarketingReward::getId).collect(Collectors.toList());
            rewardMapper.updateReachStage(ids, now);
            // reachStage takes the stage of the first returned reward, so it depends on the order
            // isReachStage returns.
            int reachStage = reachedStages.get(0).getStage();
            join.setReachStage(reachStage);
            flag = true;
        }
        // The join is written back whether or not a stage was reached, so the refreshed addCount
        // is always persisted.
        joinMapper.updateByPrimaryKeySelective(join);
        return flag;
    }

    /**
     * Sends the member assigned to the join a text notice with the contact name, plan name, stage,
     * invite count and time. It is skipped when the join has no member number.
     */
    private void remindReachStage(MarketingJoin join) {
        if (StringUtils.isBlank(join.getWeworkUserNum())) {
            log.info("未找到客户分配的成员，不推送提醒。");
            return;
        }
        String corpId = join.getCorpId();
        String contactId = join.getContactId();
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(join.getWeworkUserNum());
        // MessageFormat fills {0} to {4}; the integer stage and count are formatted with locale
        // grouping, so 1234 is shown as "1,234".
        String format = "活动完成通知\n客户昵称：{0}\n活动名称：{1}\n完成阶梯：{2}\n邀请人数：{3}\n完成时间：{4}";
        WeworkContact contact = weworkContactMapper.queryWeworkContact(join.getBizId(), corpId, contactId);
        MarketingPlan plan = marketingPlanMapper.selectByPrimaryKey(join.getPlanId());
        String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        String message = MessageFormat.format(format, Objects.nonNull(contact) ? contact.getName() : "", plan.getName(), join.getReachStage(),
                join.getAddCount(), datetime);

        log.info("客户达成了阶段奖励，给成员推送提醒. stage={}, planId={}, contactId={}, weworkUserId={}",
                join.getReachStage(), join.getPlanId(), contactId, weworkUserId);
        // A send failure is logged and not rethrown, so stage marking and tagging still go ahead.
        try {
            remindService.sendMsg(join.getCorpId(), weworkUserId, message);
        } catch (Exception e) {
            log.error("推送百家云提醒失败, message:{}", message, e);
        }
    }
}
