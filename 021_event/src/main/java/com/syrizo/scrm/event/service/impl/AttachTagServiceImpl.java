/*
 * Picks tag ids for a newly added external contact, applies them through ContactOpService, then
 * records the tag operation through FriendFissionService. getTagIds tries one source at a time and
 * keeps the first non-empty list. The order is fission, marketing plan group, phone add-friend,
 * per-user new-friend config, ad qrcode sub-task, then radar. A customer-acquisition context then
 * replaces whatever was found. Every helper reads the same context from ReplyContextUtil.get(), so
 * that context must be filled in before onAddExternalContact is called.
 */
package com.syrizo.scrm.event.service.impl;

import com.google.common.base.Splitter;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfigTag;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigTagMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupTag;
import com.syrizo.scrm.dal.qyqrcodetask.entity.QyQrcodeSubTask;
import com.syrizo.scrm.dal.qyqrcodetask.mapper.QyQrcodeSubTaskMapper;
import com.syrizo.scrm.dal.radar.entity.MarketingRadar;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarQrcode;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarDetailMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarQrcodeMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.AttachTagService;
import com.syrizo.scrm.event.service.FriendFissionService;
import com.syrizo.scrm.event.service.HandleTelAddFriendEventService;
import com.syrizo.scrm.marketing.service.MarketingTagService;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttachTagServiceImpl implements AttachTagService {

    private static final Logger log = LoggerFactory.getLogger(AttachTagServiceImpl.class);

    @Autowired
    private WeworkTagMapper weworkTagMapper;
    @Autowired
    private AddFriendConfigMapper addFriendConfigMapper;
    @Autowired
    private AddFriendConfigTagMapper addFriendConfigTagMapper;
    @Autowired
    private QyQrcodeSubTaskMapper qyQrcodeSubTaskMapper;
    @Resource
    private MarketingRadarQrcodeMapper marketingRadarQrcodeMapper;
    @Resource
    private MarketingRadarDetailMapper marketingRadarDetailMapper;
    @Resource
    private MarketingRadarMapper marketingRadarMapper;
    @Autowired
    private MarketingTagService marketingTagService;
    @Autowired
    private ContactOpService contactOpService;
    @Autowired
    private FriendFissionService friendFissionService;
    @Autowired
    private HandleTelAddFriendEventService handleTelAddFriendEventService;

    @Override
    public boolean onAddExternalContact() {
        ReplyContext ctx = ReplyContextUtil.get();
        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        String weworkUserId = ctx.getWeworkUserId();
        String contactId = ctx.getContactId();

        List<String> tagIds = this.getTagIds();
        // Stops before building ModifyTagDto, so modifyTag is never called with nothing to add.
        if(CollectionUtils.isEmpty(tagIds)){
            log.warn("tag list is empty, corpId: {}", corpId);
            return false;
        }
        ModifyTagDto params = new ModifyTagDto();
        params.setBizId(bizId);
        params.setCorpId(corpId);
        params.setWeworkUserId(weworkUserId);
        params.setContactId(contactId);
        params.setAddTagIds(tagIds);

        log.info("onAddExternalContact: 打标签:{}", params);
        try {
            // addTagLog runs only after modifyTag succeeds. If addTagLog throws, the tags are
            // already on the contact but the method still returns false.
            this.contactOpService.modifyTag(params);
            // 记录标签操作日志
            this.friendFissionService.addTagLog(tagIds, contactId);
            return true;
        }catch (Exception e){
            log.error("修改客户标签失败", e);
            return false;
        }
    }

    private List<String> getTagIds() {
        // Each fallback is guarded by CollectionUtils.isEmpty, so a source returning null falls
        // through just like one returning an empty list.
        ReplyContext ctx = ReplyContextUtil.get();

        // 优先级:裂变 -> 营销宝 -> 拓客标签 -> 新客标签 -> 广告二维码 -> 雷达, 获客助手标签覆盖以上结果
        // 获取裂变标签
        List<String> tagIds = this.friendFissionService.getTags();
        if (CollectionUtils.isEmpty(tagIds)) {
            tagIds = this.getMarketingTagIds();
        }

        if (CollectionUtils.isEmpty(tagIds)) {
            tagIds = this.handleTelAddFriendEventService.getTagIds();
        }

        if (CollectionUtils.isEmpty(tagIds)) {
            tagIds = this.getAddFriendTagIds();
        }

        if (CollectionUtils.isEmpty(tagIds)) {
            tagIds = this.getAdQrcodeTagIds();
        }

        if (CollectionUtils.isEmpty(tagIds)){
            tagIds = this.getRadarTagIds();
        }

        // 获客助手
        if (ctx.isWeworkCustomerAcquisition()) {
            tagIds = this.getAcquisitionTags();
        }

        return tagIds;
    }

    /**
     * 新好友标签
     */
    private List<String> getAddFriendTagIds() {
        // Reads the new-friend config and tag rows keyed by corpId and weworkUserNum, not
        // weworkUserId; weworkUserId appears only in log messages.
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        String weworkUserId = ctx.getWeworkUserId();
        String weworkUserNum = ctx.getWeworkUserNum();
        String state = ctx.getState();

        AddFriendConfig config = this.addFriendConfigMapper.getByWeworkUser(corpId, weworkUserNum);
        if (config == null) {
            log.info("{} 没有可用的新好友标签配置", weworkUserId);
            return Collections.emptyList();
        }
        // An enabled flag of 0 switches the feature off before any state check.
        if (config.getAttachTagIsEnabled() == 0) {
            log.info("{} 的新好友标签功能已关闭", weworkUserId);
            return Collections.emptyList();
        }

        if (config.getAttachTagIsSpecified() == 1) {
            // In specified mode, tags apply when the contact's state matches the configured qrcode
            // state, or when attachTagUseOther is on. For example, configured "s1" with incoming
            // "s2" continues only if attachTagUseOther is not 0.
            if (!config.getQrcodeState().equals(state) && config.getAttachTagUseOther() == 0) {
                log.info("{} 的好友不是通过专属二维码添加的而且未开启非企微二维码来源打标签，不打标签", weworkUserId);
                return Collections.emptyList();
            }
        } else {
            // In unspecified mode, tags apply only to contacts added without a state, and only if
            // attachTagUseOther is on.
            if (StringUtils.isNotEmpty(state) || config.getAttachTagUseOther() == 0) {
                log.info("{} 未开启非企微二维码来源打标签，不打标签", weworkUserId);
                return Collections.emptyList();
            }
        }

        List<AddFriendConfigTag> tagList = this.addFriendConfigTagMapper.getByWeworkUser(corpId, weworkUserNum);
        if (CollectionUtils.isEmpty(tagList)) {
            log.warn("{} 没有可用的新好友标签配置", weworkUserId);
            return Collections.emptyList();
        }

        List<String> tagIds = tagList.stream().map(AddFriendConfigTag::getTagId).collect(Collectors.toList());
        // 过滤无效标签
        tagIds = this.weworkTagMapper.filterIsDeletedTag(corpId, tagIds);
        if (CollectionUtils.isEmpty(tagIds)) {
            log.warn("{} 没有可用的新好友标签配置", weworkUserId);
            return Collections.emptyList();
        }
        log.info("新好友标签ID:{}", tagIds);
        return tagIds;
    }

    /**
     * 获取营销宝相关标签
     */
    private List<String> getMarketingTagIds() {
        // Both planId and planGroupId must be present in the context, and the plan must be active,
        // before any tag query runs.
        ReplyContext ctx = ReplyContextUtil.get();
        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();
        Long planGroupId = ctx.getPlanGroupId();
        if (planId == null || planGroupId == null) {
            log.warn("活码不存在或已删除");
            return Collections.emptyList();
        }

        if (!ctx.isPlanActive()) {
            log.warn("活码当前未生效, planId:{}, planGroupId:{}", planId, planGroupId);
            return Collections.emptyList();
        }

        List<MarketingPlanGroupTag> tagList = this.marketingTagService.queryMarketingPlanGroupTag(bizId, corpId, planId, planGroupId);
        if (CollectionUtils.isEmpty(tagList)) {
            log.warn("活码标签为空, planId:{}, planGroupId:{}", planId, planGroupId);
            return Collections.emptyList();
        }
        List<String> tagIds = tagList.stream().map(MarketingPlanGroupTag::getTagId).collect(Collectors.toList());
        // 过滤无效标签
        tagIds = this.weworkTagMapper.filterIsDeletedTag(corpId, tagIds);
        if (CollectionUtils.isEmpty(tagIds)) {
            log.warn("活码标签为空, planId:{}, planGroupId:{}", planId, planGroupId);
            return Collections.emptyList();
        }
        log.info("活码标签ID:{}, planId:{}, planGroupId:{}", tagIds, planId, planGroupId);
        return tagIds;
    }

    /**
     * 广告二维码
     */
    private List<String> getAdQrcodeTagIds() {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        String state = ctx.getState();

        // Only contexts flagged as ad qrcode continue; all others return an empty list without any
        // query.
        if (!ctx.isAdQrcode()){
            // 非广告二维码
            return Collections.emptyList();
        }

        QyQrcodeSubTask subTask = new QyQrcodeSubTask();
        subTask.setCorpId(corpId);
        subTask.setState(state);
        // Looks up the sub-task by example, matching both corpId and state. A soft-deleted row
        // (isDeleted 1) is treated the same as no row.
        subTask = qyQrcodeSubTaskMapper.selectOne(subTask);
        if(subTask == null || subTask.getIsDeleted() == 1) {
        	log.info("get ad qrcode tagIds subtask is null or deleted, state: {}", state);
        	return Collections.emptyList();
        }
        
        String tagIds = subTask.getTagIds();
        
        if (StringUtils.isBlank(tagIds)) {
            log.info("get ad qrcode tagIds is null, state: {}", state);
            return Collections.emptyList();
        }

        // Splits the stored string on every comma as is, with no trimming. For example, "t1,t2"
        // becomes [t1, t2]. Unlike the config and plan paths, these ids are not passed through
        // filterIsDeletedTag.
        List<String> tagIdList = Splitter.on(",").splitToList(tagIds);
        if(CollectionUtils.isEmpty(tagIdList)){
            return Collections.emptyList();
        }
        return tagIdList;
    }

    /**
     * 雷达
     */
    private List<String> getRadarTagIds() {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();

        // Only contexts flagged as radar continue.
        if(!ctx.isRadar()){
            return Collections.emptyList();
        }

        MarketingRadarQrcode radarQrcode = new MarketingRadarQrcode();
        radarQrcode.setState(ctx.getState());
        // The radar qrcode is matched by state alone, without corpId; its marketingRadarNum then
        // locates the radar itself.
        radarQrcode = marketingRadarQrcodeMapper.selectOne(radarQrcode);
        // Starts empty, so when no radar qrcode matches the state, the method returns an empty
        // list.
        List<String> result = Collections.emptyList();
        if(radarQrcode != null){
            MarketingRadar radar = new MarketingRadar();
            radar.setNum(radarQrcode.getMarketingRadarNum());
            radar = marketingRadarMapper.selectOne(radar);
            // A missing radar, a deleted radar, or isClickTag 0 all yield the empty result.
            if(radar == null || radar.getIsDeleted() == 1|| radar.getIsClickTag() == 0){
                //isClickTag 点标签 1点击自动添加标签 0不点击不添加标签
                log.info("radar is del or not attach tag");
               return result;
            }
            // The tag list comes from the radar detail rows for this corpId and radar num.
            result = marketingRadarDetailMapper.queryRadarWeworkTagNums(corpId, radarQrcode.getMarketingRadarNum());
        }
        log.info("radar tagIds: {}", result);
        return result;
    }


    /**
     * 获取获客助手标签
     */
    private List<String> getAcquisitionTags() {
        // Tag ids come from the context as one comma-separated string; a null or empty string
        // gives an empty list.
        ReplyContext ctx = ReplyContextUtil.get();

        String tagIds = ctx.getAcquisitionTagIds();
        if (StringUtils.isNotEmpty(tagIds)) {
            return Splitter.on(",").splitToList(tagIds);
        }
        return Collections.emptyList();
    }
    
}
