/*
 * Automatically sets a remark on a new external contact from the event data returned by
 * ReplyContextUtil.get(). onAddExternalContact first asks getFormat for a template, which tries
 * several configuration sources in a fixed priority order. getModel then builds values only for
 * the placeholders that template contains, and render substitutes them. The result goes to
 * contactOpService.modifyRemark, and for telephone adds it is also saved through
 * handleTelAddFriendEventService. The context is shared state throughout: every lookup reads corp,
 * user, state and plan data from it, and getAcquisitionRemark also writes acquisition tag ids back
 * into it.
 */
package com.syrizo.scrm.event.service.impl;

import com.syrizo.scrm.common.enums.MarketingConfigType;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisition;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionClickRecord;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionLink;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionSharePlan;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionShareRecord;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionClickRecordMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionLinkMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionSharePlanMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionShareRecordMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.dal.qyqrcodetask.entity.QyQrcodeSubTask;
import com.syrizo.scrm.dal.qyqrcodetask.mapper.QyQrcodeSubTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.FriendFissionService;
import com.syrizo.scrm.event.service.HandleTelAddFriendEventService;
import com.syrizo.scrm.event.service.RemarkService;
import com.syrizo.scrm.marketing.service.MarketingConfigService;
import com.syrizo.scrm.wework.contact.dto.ModifyRemarkDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Description: 用于在用户添加事件或添加微信好友事件中的自动备注功能
 */
@Service
public class RemarkServiceImpl implements RemarkService {

    private static final Logger log = LoggerFactory.getLogger(RemarkServiceImpl.class);

    /**
     * Placeholder tokens are matched literally by String.replace, not as regular expressions, so
     * the dollar sign and braces need no escaping.
     */
    public static final String NICKNAME = "${nickname}";
    public static final String DATE = "${date}";

    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private AddFriendConfigMapper addFriendConfigMapper;
    @Autowired
    private ChannelMapper channelMapper;
    @Autowired
    private MarketingConfigService marketingConfigService;
    @Autowired
    private ContactOpService contactOpService;
    @Autowired
    private FriendFissionService friendFissionService;
    @Autowired
    private HandleTelAddFriendEventService handleTelAddFriendEventService;
    @Resource
    private QyQrcodeSubTaskMapper qyQrcodeSubTaskMapper;
    @Resource
    private WeworkCustomerAcquisitionClickRecordMapper weworkCustomerAcquisitionClickRecordMapper;
    @Resource
    private WeworkCustomerAcquisitionShareRecordMapper weworkCustomerAcquisitionShareRecordMapper;
    @Resource
    private WeworkCustomerAcquisitionMapper weworkCustomerAcquisitionMapper;
    @Resource
    private WeworkCustomerAcquisitionLinkMapper weworkCustomerAcquisitionLinkMapper;
    @Resource
    private WeworkCustomerAcquisitionSharePlanMapper weworkCustomerAcquisitionSharePlanMapper;

    /**
     * 客户添加员工为企微好友后，企微会出发一个事件，
     * 基于该事件，做一些业务方面的处理
     */
    @Override
    public boolean onAddExternalContact() {
        // The context must already be filled for this event before the call; every helper below
        // re-reads the same context rather than receiving these values as parameters.
        ReplyContext ctx = ReplyContextUtil.get();
        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        String weworkUserId = ctx.getWeworkUserId();
        String contactId = ctx.getContactId();

        log.info("Auto remark on add external contact");
        // 获取备注模板
        String format = getFormat();
        // A blank template means no source applies: the method returns false without saving a
        // telephone remark or calling the remark API.
        if (StringUtils.isBlank(format)) {
            log.info("remark format is empty");
            return false;
        }
        // getModel must run after getFormat, because it only adds keys for placeholders actually
        // present in the chosen template.
        Map<String, String> model = getModel(format);
        String remark = render(format, model);

        // For telephone-initiated adds the rendered remark is stored before the API call, so it is
        // kept even when modifyRemark later throws.
        if (ctx.isTelAddFriend()) {
            handleTelAddFriendEventService.saveRemark(remark);
        }
        // 调接口进行备注操作
        log.info("为好友 {} 生成备注字符串: {}", contactId, format);
        ModifyRemarkDto modifyRemarkDto = new ModifyRemarkDto();
        modifyRemarkDto.setBizId(bizId);
        modifyRemarkDto.setCorpId(corpId);
        modifyRemarkDto.setWeworkUserId(weworkUserId);
        modifyRemarkDto.setContactId(contactId);
        modifyRemarkDto.setRemark(remark);
        // Any exception from the remark API is logged and turned into false; true only means
        // modifyRemark returned without throwing.
        try {
            contactOpService.modifyRemark(modifyRemarkDto);
            return true;
        } catch (Exception e) {
            log.error("备注操作失败", e);
            return false;
        }
    }

    /**
     * build mode
     *
     * @param format
     * @return
     */
    private Map<String, String> getModel(String format) {
        ReplyContext ctx = ReplyContextUtil.get();
        Map<String, String> model = new HashMap<>();
        // For the template "${nickname}-${date}", this method adds both keys; for "VIP-${date}",
        // it adds only the date and skips the contact query.
        if (format.contains(DATE)) {
            // A formatter per call, as SimpleDateFormat is not thread-safe; 3 Mar 2024 renders as "240303".
            String date = new SimpleDateFormat("yyMMdd").format(ctx.getTimestamp());
            model.put(DATE, date);
        }

        if (format.contains(NICKNAME)) {
            // The contact is looked up by bizId, corpId and contactId only when the nickname is
            // needed; a missing contact yields an empty nickname rather than leaving the token in
            // place.
            WeworkContact contact = weworkContactMapper.queryWeworkContact(ctx.getBizId(), ctx.getCorpId(), ctx.getContactId());
            if (contact != null) {
                model.put(NICKNAME, contact.getName());
            } else {
                model.put(NICKNAME, "");
            }
        }
        return model;
    }

    /**
     * replace placeholder
     *
     * @param template placeholder format
     * @param model    data
     * @return
     */
    private String render(String template, Map<String, String> model) {
        log.info("Render comment with template={}, model={}", template, model);
        String comment = template;
        // HashMap iteration order is not fixed, so when one value contains the other placeholder,
        // whether that inner token is also replaced depends on which key is processed first.
        Set<Map.Entry<String, String>> entries = model.entrySet();
        for (Map.Entry<String, String> e : entries) {
            String k = e.getKey();
            String v = e.getValue();
            // A null value, such as a contact with no name, becomes an empty string, because
            // String.replace throws on a null replacement.
            String value = v == null ? "" : v;
            comment = replace(comment, k, value);
        }

        return comment;
    }

    /**
     * 替换字符串
     *
     * @param source
     * @param placeHolder
     * @param target
     * @return
     */
    private static String replace(String source, String placeHolder, String target) {
        // An empty source or placeholder is returned unchanged; an empty placeholder passed to
        // String.replace would insert the target between every character.
        if (StringUtils.isEmpty(source)) {
            return source;
        }
        if (StringUtils.isEmpty(placeHolder)) {
            return source;
        }
        // Replaces every occurrence in a single pass, so a replacement value that itself contains the
        // placeholder is kept as is.
        return source.replace(placeHolder, target);
    }

    /**
     * 获取备注配置
     *
     * @return
     */
    private String getFormat() {

        // The first four sources form a fallback chain, each consulted only when the previous
        // result is blank: friend fission, then the marketing plan, then the telephone add, then
        // the per-employee add-friend config.
        String format = friendFissionService.getRemarkFormat();
        if (StringUtils.isBlank(format)) {
            format = getMarketingRemark();
        }
        // 电话加微信备注
        if (StringUtils.isEmpty(format)) {
            format = handleTelAddFriendEventService.getRemark();
        }

        if (StringUtils.isBlank(format)) {
            format = getAddFriendRemark();
        }
        ReplyContext ctx = ReplyContextUtil.get();
        // The ad-qrcode and acquisition-link sources overwrite the result unconditionally, even
        // with null. For example, if fission yields "A" but the ad subtask is missing, the format
        // becomes null. When both flags are set, the acquisition source wins because it is checked
        // last.
        if (ctx.isAdQrcode()) {
            format = getAdAddFriendRemark();
        }
        // 获客链接备注
        if (ctx.isWeworkCustomerAcquisition()) {
            format = getAcquisitionRemark();
        }
        return format;
    }

    /**
     * 投放码的添加好友备注，这里多一步根据state取任务
     *
     * @return
     */
    private String getAdAddFriendRemark() {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        String state = ctx.getState();
        if (!ctx.isAdQrcode()) {
            return null;
        }

        QyQrcodeSubTask subTask = new QyQrcodeSubTask();
        subTask.setCorpId(corpId);
        subTask.setState(state);
        // The subtask is found by the corpId and state set on the probe object, so the state
        // carried by the event identifies which delivery subtask the contact scanned.
        subTask = qyQrcodeSubTaskMapper.selectOne(subTask);
        // A subtask flagged deleted with 1 is treated as absent, which makes the whole format null
        // for ad-qrcode adds.
        if (subTask == null || subTask.getIsDeleted() == 1) {
            log.info("get ad qrcode addFriendRemark subtask is null or deleted, state: {}", state);
            return null;
        }
        String addFriendRemark = subTask.getAddFriendRemark();
        if (StringUtils.isBlank(addFriendRemark)) {
            return null;
        }
        log.info("getAdAddFriendRemark is:{}", addFriendRemark);
        return addFriendRemark;
    }

    /**
     * 获取好友备注配置
     *
     * @return
     */
    private String getAddFriendRemark() {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();

        String weworkUserId = ctx.getWeworkUserId();
        String weworkUserNum = ctx.getWeworkUserNum();
        String state = ctx.getState();

        // 获取备注配置
        AddFriendConfig config = addFriendConfigMapper.getByWeworkUser(corpId, weworkUserNum);
        if (config == null) {
            log.info("{} 没有可用的好友自动备注配置信息", weworkUserId);
            return null;
        }
        if (StringUtils.isBlank(config.getRemarkFormat())) {
            log.info("{} 没有可用的好友自动备注配置信息, config={}", weworkUserId, config);
            return null;
        }
        if (config.getRemarkIsEnabled() == 0) {
            log.info("{} 的好友自动备注配置功能已禁用, config={}", weworkUserId, config);
            return null;
        }
        // For a specified config, a different state is allowed only when remarkUseOther is set.
        // For example, qrcodeState "s1" with event state "s2" returns null when remarkUseOther is
        // 0 and the format when it is 1. For an unspecified config, the remark applies only when
        // the state is empty and remarkUseOther is not 0.
        if (config.getRemarkIsSpecified() == 1) {
            if (!config.getQrcodeState().equals(state) &&
                    config.getRemarkUseOther() == 0) {
                log.info("{} 的好友不是通过专属二维码添加的而且未开启非企微二维码来源备注，不执行自动备注, config={}", weworkUserId, config);
                return null;
            }
        } else if (StringUtils.isNotEmpty(state) || config.getRemarkUseOther() == 0) {
            log.info("{} 而且未开启非企微二维码来源备注，不执行自动备注, config={}", weworkUserId, config);
            return null;
        }
        return config.getRemarkFormat();

    }

    /**
     * 获取营销中心备注配置
     *
     * @return
     */
    private String getMarketingRemark() {
        ReplyContext ctx = ReplyContextUtil.get();
        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();
        // The channel number is fetched before the plan check, so this query runs even when no
        // plan is active.
        String channelNum = channelMapper.getNumById(ctx.getChannelId());

        MarketingConfig marketingConfig;
        // Only an active plan with an id is consulted. A channel-specific AUTO_REMARK config is
        // tried first, then the plan-wide one. Its configJson is returned as the raw template
        // text.
        if (ctx.isPlanActive() && planId != null) {
            if (StringUtils.isBlank(channelNum)) {
                marketingConfig = marketingConfigService.getMarketingPlanConfig(
                        bizId, corpId, planId, MarketingConfigType.AUTO_REMARK.getValue());
            } else {
                marketingConfig = marketingConfigService.getMarketingPlanConfig(
                        bizId, corpId, planId, channelNum, MarketingConfigType.AUTO_REMARK.getValue());
                if (marketingConfig == null) {
                    marketingConfig = marketingConfigService.getMarketingPlanConfig(
                            bizId, corpId, planId, MarketingConfigType.AUTO_REMARK.getValue());
                }
            }
            if (marketingConfig == null) {
                log.info("remark marketing config is null");
                return null;
            }
            if (StringUtils.isBlank(marketingConfig.getConfigJson())) {
                log.warn("remark config is empty, config: {}", marketingConfig);
                return null;
            }
            return marketingConfig.getConfigJson();
        }
        return null;
    }

    /**
     * 获取获客链接备注字符串
     *
     * @return
     */
    private String getAcquisitionRemark() {
        ReplyContext ctx = ReplyContextUtil.get();
        String state = ctx.getState();
        String remark = null;
        // Without a state the link or share code cannot be identified, so no acquisition remark is
        // produced and getFormat ends with null.
        if (StringUtils.isBlank(state)) {
            log.warn("state is empty");
            return remark;
        }

        WeworkCustomerAcquisitionShareRecord shareRecord = null;
        // state前缀为CA_表示扫的是点击码，CS_表示扫的是分享码
        if (state.startsWith("CA_")) {
            String clickNum = state.replaceAll("CA_", StringUtils.EMPTY);
            WeworkCustomerAcquisitionClickRecord select = new WeworkCustomerAcquisitionClickRecord();
            select.setNum(clickNum);
            WeworkCustomerAcquisitionClickRecord acquisitionClickRecord = weworkCustomerAcquisitionClickRecordMapper.selectOne(select);
            if (acquisitionClickRecord == null) {
                log.warn("clickRecord is null");
                return remark;
            }
            shareRecord = weworkCustomerAcquisitionShareRecordMapper.selectByPrimaryKey(acquisitionClickRecord.getCustomerAcquisitionShareRecordId());
        } else if (state.startsWith("CS_")) {
            String shareNum = state.replaceAll("CS_", StringUtils.EMPTY);
            shareRecord = new WeworkCustomerAcquisitionShareRecord();
            shareRecord.setNum(shareNum);
            shareRecord = weworkCustomerAcquisitionShareRecordMapper.selectOne(shareRecord);
        }

        if (shareRecord == null) {
            log.warn("share record is null");
            return remark;
        }
        // A share record with a null fkId yields no remark even though it was found.
        if (shareRecord.getFkId() != null) {
            WeworkCustomerAcquisitionSharePlan sharePlan = weworkCustomerAcquisitionSharePlanMapper.selectByPrimaryKey(shareRecord.getCustomerAcquisitionSharePlanId());
            // Only an enable flag of exactly 1 selects the share plan's own tags and remark; null
            // or any other value falls back to the acquisition reached through the link.
            if (sharePlan != null && sharePlan.getIsAddFriendConfigEnable() != null && sharePlan.getIsAddFriendConfigEnable() == 1) {
                //使用方案自己的配置
                ctx.setAcquisitionTagIds(sharePlan.getTagIds());
                remark = sharePlan.getAddFriendRemark();
            } else {
                //使用原有配置
                WeworkCustomerAcquisitionLink acquisitionLink = weworkCustomerAcquisitionLinkMapper.selectByPrimaryKey(shareRecord.getCustomerAcquisitionLinkId());
                WeworkCustomerAcquisition acquisition = weworkCustomerAcquisitionMapper.selectByPrimaryKey(acquisitionLink.getCustomerAcquisitionId());
                ctx.setAcquisitionTagIds(acquisition.getTagIds());
                remark = acquisition.getAddFriendRemark();
            }
        }
        // The result may still be null or blank here; onAddExternalContact then returns false
        // without calling the remark API.
        return remark;
    }

}
