/*
 * Serves sidebar actions on a customer contact for the logged-in member, whose corp, IDs and num
 * come from LoginUtils. shareContact checks the caller's share permission and share switches. Then
 * shareRemark, shareTag and shareStage copy the caller's remark, description, mobiles, tags and
 * stage to the target member, each filling its part of one JsonContentDto that is then sent as a
 * follow record to the customer center. queryContactOwnerWeworkUser lists the contact's other live
 * owners, and noticeSales messages chosen members. Failures of the remote modify, push,
 * follow-record and send calls are logged, not rethrown, so later steps still run.
 */
package com.syrizo.scrm.sidebarsharecustomer.service.impl;

import cn.mirevo.customer.center.dto.req.follow.BaseInfoDto;
import cn.mirevo.customer.center.dto.req.follow.CsBaseInfo;
import cn.mirevo.customer.center.dto.req.follow.CsStage;
import cn.mirevo.customer.center.dto.req.follow.CsTag;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.dto.req.follow.StageInfoDto;
import cn.mirevo.customer.center.dto.req.follow.TagInfoDto;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.service.dto.req.ShareCustomerConfigDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.lockcustomer.dto.NoticeSalesReq;
import com.syrizo.scrm.lockcustomer.dto.ShareCustomerReq;
import com.syrizo.scrm.lockcustomer.dto.ShareCustomerResp;
import com.syrizo.scrm.lockcustomer.service.ShareCustomerSupport;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.sidebarsharecustomer.service.SidebarShareCustomerService;
import com.syrizo.scrm.wework.contact.dto.ModifyRemarkDto;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.dto.WeworkUserDto;
import com.syrizo.scrm.wework.contact.service.ContactMobileService;
import com.syrizo.scrm.wework.contact.service.ContactOpService;
import com.syrizo.scrm.wework.contacttag.service.ContactTagService;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SidebarShareCustomerServiceImpl implements SidebarShareCustomerService {

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private ContactOpService contactOpService;
    @Autowired
    private ContactTagService contactTagService;
    @Autowired
    private CustomerCenterService customerCenterService;
    @Autowired
    private ShareCustomerSupport shareCustomerSupport;
    @Autowired
    private WeworkContactStageMapper weworkContactStageMapper;
    @Autowired
    private CustomerStageMapper customerStageMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private CcCustomerFollowRecordService ccCustomerFollowRecordService;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    /**
     * Injected as a lazy proxy, so the actual bean is looked up on first use rather than when this
     * service is created; it is used only by shareRemark.
     */
    @Autowired
    @Lazy
    private ContactMobileService contactMobileService;
    /**
     * Also a lazy proxy; it is used only by noticeSales.
     */
    @Autowired
    @Lazy
    private RemindService remindService;


    /**
     * MessageFormat pattern filled in noticeSales: {0} is the sender's name, {1} the contact's
     * name and {2} the free-text content of the request.
     */
    private static final String REMIND_CONTENT = "【客户信息通知】\n 成员：{0}给您发送一条客户「{1}」信息通知\n 通知内容：{2}\n";


    /**
     * Returns the members other than the caller who still hold a relation to the contact.
     * Relations marked deleted (isDeleted 1) and the caller's own relation are skipped, and the
     * set collapses duplicate IDs before the user lookup. The returned weworkUserId carries the
     * member's num, which is the value shareContact expects as weworkUserNum.
     */
    @Override
    public List<WeworkUserDto> queryContactOwnerWeworkUser(String contactId) {


        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        String weworkUserId = userInfo.getWeworkUserId();
        // 查询客户对应的员工关系列表
        List<WeworkContactRelation> list = this.weworkContactRelationMapper.queryContactOfWeworkUsers(corpId, contactId);
        // 获取客户的归属人员工ID
        Set<String> weworkUserIds = Sets.newHashSet();
        for (WeworkContactRelation contactRelation : list) {
            if (contactRelation.getIsDeleted() != 1 && !contactRelation.getWeworkUserId().equals(weworkUserId)) {
                weworkUserIds.add(contactRelation.getWeworkUserId());
            }
        }
        // 查询员工列表
        List<WeworkUser> weworkUsers = this.weworkUserMapper.queryWeworkUserInfoList(corpId, weworkUserIds);
        List<WeworkUserDto> result = Lists.newArrayList();

        for (WeworkUser weworkUser : weworkUsers) {
            WeworkUserDto weworkUserDto = new WeworkUserDto();
            weworkUserDto.setWeworkUserId(weworkUser.getNum());
            weworkUserDto.setAvatar(weworkUser.getAvatar());
            weworkUserDto.setNickname(weworkUser.getName());
            result.add(weworkUserDto);
        }
        return result;
    }

    /**
     * Copies the caller's view of a contact to the member with number weworkUserNum and records it
     * as a share follow record. Blank arguments or an unknown num fail through Guava's
     * checkArgument with IllegalArgumentException, and a caller without permission gets a
     * BusinessException. A missing config response or config DTO ends the call silently: nothing
     * is copied and no record is written.
     */
    @Override
    public void shareContact(String contactId, String weworkUserNum) {
        log.info("shareContact contactId:{}, weworkUserNum:{}", contactId, weworkUserNum);
        Preconditions.checkArgument(StringUtils.isNoneBlank(contactId, weworkUserNum), "客户id和分享的成员id不能为空");

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        // Resolves the target's internal ID from its num. Remark and tag copying work on IDs while
        // stage copying works on nums, so both forms are kept.
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
        Preconditions.checkArgument(StringUtils.isNotEmpty(weworkUserId), "找不到成员");
        // 当前成员
        String curWeworkUserId = userInfo.getWeworkUserId();
        String curWeworkUserNum = userInfo.getWeworkUserNum();

        // 查询是否有权限
        ShareCustomerReq shareCustomerReq = new ShareCustomerReq();
        // Permission is checked for the caller's num, not the target's; only hasPermission equal
        // to 0 is refused.
        shareCustomerReq.setWeworkUserNum(curWeworkUserNum);
        ShareCustomerResp shareResp = shareCustomerSupport.hasShareCustomerPermission(shareCustomerReq);
        if (shareResp.getHasPermission() == 0) {
            log.warn("contactId: {}, weworkUserNum: {}", contactId, weworkUserNum);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前成员没有共享权限");
        }
        // 获取配置信息
        ShareCustomerReq req = new ShareCustomerReq();
        req.setType(SettingEnum.SHARE_CUSTOMER);
        ShareCustomerResp resp = shareCustomerSupport.queryShareCustomer(req);

        if (resp == null) {
            log.warn("share customer config resp is null");
            return;
        }
        ShareCustomerConfigDto configDto = resp.getCustomerConfigDto();
        if (configDto == null) {
            log.warn("share customer switch config is null");
            return;
        }


        // A switch counts as on only when it equals 1; null or any other value is off. Example:
        // shareCusTag 1 and shareCusStage null copy tags but not the stage.
        boolean shareRemark = configDto.getShareCusRemark() != null && configDto.getShareCusRemark() == 1;
        boolean shareTag = configDto.getShareCusTag() != null && configDto.getShareCusTag() == 1;
        boolean shareStage = configDto.getShareCusStage() != null && configDto.getShareCusStage() == 1;
        boolean shareMobile = configDto.getShareCusMobile() != null && configDto.getShareCusMobile() == 1;
        boolean shareDesc = configDto.getShareCusDesc() != null && configDto.getShareCusDesc() == 1;

        // The customer number ties the follow record to the customer center's customer; it is
        // looked up by business ID and contact ID.
        String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(userInfo.getBizId(), contactId, null);

        // The record is attributed to the target member's num but carries the caller's user ID and
        // name.
        FollowReq followReq = new FollowReq();
        followReq.setBizId(userInfo.getBizId());
        followReq.setWeworkUserNum(weworkUserNum);
        followReq.setUserId(userInfo.getId());
        followReq.setCustomerNum(customerNum);
        followReq.setSource("scrm");
        followReq.setFollowType(FollowRecordType.SHARE_CUSTOMER_FOLLOW.getValue());
        followReq.setViewContent("");
        followReq.setFollowTime(new Date());
        followReq.setWeworkUserName(userInfo.getName());

        // The same JsonContentDto is attached before the helpers run, and each helper sets its own
        // section on it, so the record sent below reflects whatever they filled in. A helper that
        // stops early leaves its section unset.
        JsonContentDto jsonContentDto = new JsonContentDto();
        followReq.setJsonContent(jsonContentDto);


        // When every switch is off, nothing is copied and no follow record is written.
        if (!shareRemark && !shareTag && !shareStage && !shareMobile && !shareDesc) {
            log.info("share config is empty");
        } else {
            // 备注
            if (shareRemark || shareMobile || shareDesc) {
                shareRemark(userInfo.getBizId(), userInfo.getCorpId(), contactId, curWeworkUserId, weworkUserId, shareRemark, shareDesc, shareMobile, jsonContentDto);
            }
            // 标签
            if (shareTag) {
                shareTag(userInfo.getBizId(), userInfo.getCorpId(), contactId, curWeworkUserId, weworkUserId, jsonContentDto);
            }
            // 阶段
            if (shareStage) {
                shareStage(userInfo.getCorpId(), contactId, curWeworkUserNum, weworkUserNum, userInfo.getId(), jsonContentDto);
            }

            // The follow record is added whenever at least one switch is on, even if no helper
            // found a difference. An error here is logged and the already copied data stays in
            // place.
            try {
                // 添加跟进记录
                ccCustomerFollowRecordService.add(followReq);
            } catch (Exception e) {

                log.error("add follow record to center error: ", e);
            }


        }


    }

    /**
     * Sends a notice about a contact to the members listed by num. The request is validated first.
     * The contact must exist in the caller's corp and at least one listed num must resolve to an
     * ID; otherwise a BusinessException is thrown.
     */
    @Override
    public void noticeSales(NoticeSalesReq req) {
        log.info("noticeSales req:{}", req);
        req.validate();

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        String curWeworkUserNum = userInfo.getWeworkUserNum();

        // 根据contactId查询名称
        WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, req.getContactId());
        if (contact == null) {
            log.info("noticeSales, contactId:{}", req.getContactId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户不存在");
        }
        // 查询出售后人员id
        List<String> toWeworkUserIds = weworkUserMapper.queryWeworkUserIdByNums(req.getToWeworkUserNums());
        if (CollectionUtils.isEmpty(toWeworkUserIds)) {
            log.info("noticeSales, toWeworkUserNums:{}", req.getToWeworkUserNums());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "查询不到售后人员信息");
        }

        // The sender name falls back to an empty string when the caller's num matches no member,
        // so {0} renders blank.
        String weworkUserName = "";
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(curWeworkUserNum);
        if (weworkUser != null) {
            weworkUserName = weworkUser.getName();
        }

        String content = MessageFormat.format(REMIND_CONTENT, weworkUserName, contact.getName(), req.getContent());
        log.info("noticeSales, corpId:{}, toWeworkUserIds:{}, content:{}", corpId, toWeworkUserIds, content);
        // Each recipient is sent to separately. A failure for one is logged and the loop moves on,
        // so the call can return normally with some messages unsent.
        for (String weworkUserId : toWeworkUserIds) {
            try {
                remindService.asyncSendMsg(corpId, weworkUserId, content);
            } catch (Exception e) {
                log.error("noticeSales, error ", e);
            }
        }

    }

    /**
     * Compares the caller's relation (rel) with the target's (exist) and copies remark,
     * description and remark mobiles only where the enabled source value is non-blank and differs.
     * Example: source remark "VIP" over target "VIP" copies nothing, while "VIP" over "" records
     * old "" and new "VIP". A blank source value never clears the target's value. Both relations
     * must exist; otherwise nothing is recorded or changed.
     */
    private void shareRemark(Long bizId, String corpId, String contactId, String fromWeworkUserId,
                             String weworkUserId, boolean shareRemark, boolean shareDesc, boolean shareMobile, JsonContentDto followReqDto) {
        WeworkContactRelation rel = weworkContactRelationMapper.get(corpId, fromWeworkUserId, contactId);

        WeworkContactRelation exist = weworkContactRelationMapper.get(corpId, weworkUserId, contactId);
        if (rel == null || exist == null) {
            log.info("rel or exist is null, corpId:{}, contactId: {}, fromWeworkUserId: {}， weworkUserId:{}",
                    corpId, contactId, fromWeworkUserId, weworkUserId);
            return;
        }
        BaseInfoDto baseInfo = new BaseInfoDto();
        CsBaseInfo newInfo = new CsBaseInfo();
        CsBaseInfo oldInfo = new CsBaseInfo();
        baseInfo.setNewBasicInfo(newInfo);
        baseInfo.setOldBasicInfo(oldInfo);

        // baseInfo is attached before any comparison. When both relations exist, the follow record
        // carries it even if every field matched and both sides stay empty.
        followReqDto.setBaseInfo(baseInfo);


        String newRemark = "";
        String newDesc = "";
        List<String> newRemarkMobiles = null;


        if (shareRemark && StringUtils.isNotBlank(rel.getRemark()) && !rel.getRemark().equals(exist.getRemark())) {
            newInfo.setRemarkName(rel.getRemark());
            oldInfo.setRemarkName(exist.getRemark());
            newRemark = rel.getRemark();
        }

        if (shareDesc && StringUtils.isNotBlank(rel.getDescription()) && !rel.getDescription().equals(exist.getDescription())) {
            newInfo.setDescription(rel.getDescription());
            oldInfo.setDescription(exist.getDescription());
            newDesc = rel.getDescription();
        }

        if (shareMobile) {
            List<String> fromRemarkMobiles = contactMobileService.getRemarkMobile(corpId, fromWeworkUserId, contactId, 0);
            List<String> toRemarkMobiles = contactMobileService.getRemarkMobile(corpId, weworkUserId, contactId, 0);

            // Mobile lists are compared as collections with element counts but ignoring order, so
            // [a, b] against [b, a] counts as equal and is skipped.
            if (CollectionUtils.isNotEmpty(fromRemarkMobiles) && !CollectionUtils.isEqualCollection(fromRemarkMobiles, toRemarkMobiles)) {
                newInfo.setRemarkMobile(fromRemarkMobiles);
                oldInfo.setRemarkMobile(toRemarkMobiles);
                newRemarkMobiles = fromRemarkMobiles;
            }
        }


        // Fields without a change stay blank or null here, and opModifyRemark sends only the
        // non-blank ones.
        opModifyRemark(bizId, corpId, weworkUserId, contactId, newRemark, newDesc, newRemarkMobiles);


    }

    /**
     * Writes the non-blank remark, the non-blank description and the non-empty mobiles to the
     * target member's relation through one modifyRemark call. If all three are empty it returns
     * without a call. Empty fields are left unset on the DTO rather than sent as blanks, and
     * errors from modifyRemark are logged, not rethrown.
     */
    private void opModifyRemark(Long bizId, String corpId, String weworkUserId, String contactId,
                                String remark, String desc, List<String> remarkMobiles) {
        log.info("opModifyRemark: 修改备注，bizId:{}，corpId:{}，weworkUserId:{}，contactId:{}，" +
                "remark:{}，desc:{}，remarkMobiles:{}", bizId, corpId, weworkUserId, contactId, remark, desc, remarkMobiles);
        if (StringUtils.isBlank(remark) && StringUtils.isBlank(desc) && CollectionUtils.isEmpty(remarkMobiles)) {
            log.info("remark and desc and remarkMobiles is empty");
            return;
        }
        ModifyRemarkDto modifyRemarkDto = new ModifyRemarkDto();
        modifyRemarkDto.setBizId(bizId);
        modifyRemarkDto.setCorpId(corpId);
        modifyRemarkDto.setContactId(contactId);
        modifyRemarkDto.setWeworkUserId(weworkUserId);
        if (StringUtils.isNotBlank(remark)) {
            modifyRemarkDto.setRemark(remark);
        }
        if (StringUtils.isNotBlank(desc)) {
            modifyRemarkDto.setDescription(desc);
        }
        if (CollectionUtils.isNotEmpty(remarkMobiles)) {
            modifyRemarkDto.setRemarkMobiles(remarkMobiles);
        }
        log.info("修改成员备注信息：{}", modifyRemarkDto);
        try {
            this.contactOpService.modifyRemark(modifyRemarkDto);
        } catch (Exception e) {
            log.error("share remark: ", e);
        }
    }

    /**
     * Makes the target member's tags on the contact match the caller's by adding the missing tag
     * IDs and removing the extra ones. Example: caller tags {a, b} and target {b, c} give add [a]
     * and remove [c]. When the caller has no tags, or the non-blank ID sets are equal, it returns
     * without change and leaves tagInfo unset, so an empty source never clears the target's tags.
     */
    private void shareTag(Long bizId, String corpId, String contactId, String fromWeworkUserId, String weworkUserId,
                          JsonContentDto followReqDto) {
        List<WeworkTagDto> shareTags = this.contactTagService.getWeworkTags(corpId, fromWeworkUserId, contactId, 0);
        List<WeworkTagDto> existTags = this.contactTagService.getWeworkTags(corpId, weworkUserId, contactId, 0);

        TagInfoDto tagInfo = new TagInfoDto();
        List<CsTag> oldTags = Lists.newArrayList();
        List<CsTag> newTags = Lists.newArrayList();

        // The old and new tag lists for the record are built from all tags, including any with
        // blank IDs, while the comparison below uses only non-blank IDs.
        existTags.forEach(it -> {
            CsTag dto = new CsTag();
            dto.setTagId(it.getId());
            dto.setTagName(it.getName());
            oldTags.add(dto);
        });
        shareTags.forEach(it -> {
            CsTag dto = new CsTag();
            dto.setTagId(it.getId());
            dto.setTagName(it.getName());
            newTags.add(dto);
        });

        tagInfo.setOldTag(oldTags);
        tagInfo.setNewTag(newTags);

        // existIds stays empty when the target has no tags, so every caller tag is added.
        List<String> existIds = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(shareTags)) {
            List<String> shareTagIds = shareTags.stream().map(it -> it.getId()).filter(it -> StringUtils.isNotBlank(it)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(existTags)) {
                existIds = existTags.stream().map(it -> it.getId()).filter(it -> StringUtils.isNotBlank(it)).collect(Collectors.toList());
            }
            boolean isSame = CollectionUtils.isEqualCollection(shareTagIds, existIds);
            if (isSame) {
                log.info("tag not need update addTagIds: {}, rmTagIds: {}", shareTagIds, existIds);
                return;
            }
            // Differences in each direction: IDs only the caller has are added, and IDs only the
            // target has are removed.
            List<String> addTagIds = (List) CollectionUtils.subtract(shareTagIds, existIds);
            List<String> removeIds = (List) CollectionUtils.subtract(existIds, shareTagIds);

            // tagInfo is set only once a real change is about to be sent.
            followReqDto.setTagInfo(tagInfo);


            ModifyTagDto modifyTagDto = new ModifyTagDto();
            modifyTagDto.setBizId(bizId);
            modifyTagDto.setCorpId(corpId);
            modifyTagDto.setWeworkUserId(weworkUserId);
            modifyTagDto.setContactId(contactId);
            modifyTagDto.setAddTagIds(addTagIds);
            modifyTagDto.setRemoveTagIds(removeIds);
            // A failed modifyTag is logged and does not stop the stage copy or the follow record.
            try {
                this.contactOpService.modifyTag(modifyTagDto);
            } catch (Exception e) {
                log.error("share tag error: ", e);
            }

        } else {
            log.info("share tag addTags is empty fromWeworkUserId: {}, contactId: {}", fromWeworkUserId, contactId);
            return;
        }

    }


    /**
     * Copies the caller's current stage row for the contact to the target member, keyed by member
     * num. With no source stage it returns and leaves stageInfo unset. An existing target row is
     * updated in place; otherwise a new row is inserted. In both cases status, stage, final stage,
     * reason, remark and isDeleted come from the source row, and the result is pushed to the
     * customer center.
     */
    private void shareStage(String corpId, String contactId, String fromWeworkUserNum, String weworkUserNum,
                            Long userId, JsonContentDto followReqDto) {

        WeworkContactStage fromContactStage = this.weworkContactStageMapper.selectCurrentStageByParams(corpId, fromWeworkUserNum, contactId);
        WeworkContactStage contactStage = this.weworkContactStageMapper.selectCurrentStageByParams(corpId, weworkUserNum, contactId);

        if (fromContactStage == null) {
            log.warn("share stage oldContactStage is null");
            return;
        }

        StageInfoDto stageInfoDto = new StageInfoDto();
        CsStage oldStage = new CsStage();
        CsStage newStage = new CsStage();

        newStage.setStageId(fromContactStage.getStageId());

        // Stage name, value and type come from the stage definition; if the definition is missing,
        // only the stage ID is recorded.
        CustomerStage stage = customerStageMapper.queryStageByPrimaryKey(fromContactStage.getStageId());
        if (stage != null) {
            newStage.setStageValue(stage.getStageValue());
            newStage.setStageName(stage.getStageName());
            newStage.setType(stage.getType());
        }

        stageInfoDto.setNewStage(newStage);

        followReqDto.setStageInfo(stageInfoDto);

        // oldStage is filled and attached only when the target already had a row; a first-time
        // stage leaves it unset in the record.
        if (contactStage != null) {
            oldStage.setStageId(contactStage.getStageId());
            stage = customerStageMapper.queryStageByPrimaryKey(contactStage.getStageId());
            if (stage != null) {
                oldStage.setStageName(stage.getStageName());
                oldStage.setStageValue(stage.getStageValue());
                oldStage.setType(stage.getType());
            }
            stageInfoDto.setOldStage(oldStage);

            contactStage.setStatus(fromContactStage.getStatus());
            contactStage.setStageId(fromContactStage.getStageId());
            contactStage.setFinalStageId(fromContactStage.getFinalStageId());
            contactStage.setStageReasonId(fromContactStage.getStageReasonId());
            contactStage.setRemark(fromContactStage.getRemark());
            contactStage.setUpdateBy(userId);
            contactStage.setUpdateTime(new Date());
            contactStage.setIsDeleted(fromContactStage.getIsDeleted());
            this.weworkContactStageMapper.updateByPrimaryKeySelective(contactStage);
        } else {
            // 不存在则新增记录
            contactStage = new WeworkContactStage();
            // bizId is taken from the source row because no business ID is passed in, and both the
            // create and update fields record the sharing user.
            contactStage.setBizId(fromContactStage.getBizId());
            contactStage.setCorpId(corpId);
            contactStage.setContactId(contactId);
            contactStage.setWeworkUserNum(weworkUserNum);
            contactStage.setStatus(fromContactStage.getStatus());
            contactStage.setStageId(fromContactStage.getStageId());
            contactStage.setFinalStageId(fromContactStage.getFinalStageId());
            contactStage.setStageReasonId(fromContactStage.getStageReasonId());
            contactStage.setRemark(fromContactStage.getRemark());
            contactStage.setCreateBy(userId);
            contactStage.setCreateTime(new Date());
            contactStage.setUpdateBy(userId);
            contactStage.setUpdateTime(new Date());
            contactStage.setIsDeleted(fromContactStage.getIsDeleted());
            this.weworkContactStageMapper.batchInsert(Collections.singletonList(contactStage));
        }

        // The pushed row is the updated or newly inserted one. A push failure is logged, and the
        // local row keeps the copied stage.
        try {
            customerCenterService.pushCustomerStage(contactStage);
        } catch (Exception e) {
            log.error("share stage push customer stage error: ", e);
        }


    }
}
