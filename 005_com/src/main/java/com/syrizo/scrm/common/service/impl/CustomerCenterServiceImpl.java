/*
 * Links this application's records to a customer center and a CRM leads service: contacts,
 * official-account fans, channel reports, radar and form access logs, contact relations, stages,
 * tags, follow records and page or mobile events. Most push methods first turn whatever identifier
 * a record carries into a customer number through ccCustomerNumService. They then either write
 * that number back onto the record through its mapper, or wrap it with other data in a request to
 * the bind, tag, stage, follow, detail or event service. The mobile paths create CRM leads only
 * when the business's packages include the CRM system type. Most methods wrap their downstream
 * calls in a try/catch that only logs, so callers are not told of failures; pushAddMobileEvent and
 * pushContactDetail have no such guard. buildJsonContentDto turns a follow record's JSON params
 * into old/new snapshots for the follow request, looking up stage rows as it goes.
 */
package com.syrizo.scrm.common.service.impl;

import cn.mirevo.crm.common.enums.RawLeadsAllocRule;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.customer.center.dto.req.AttachTagReq;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.SetBindingReq;
import cn.mirevo.customer.center.dto.req.SetStageReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.event.EventPage;
import cn.mirevo.customer.center.dto.req.event.EventSharer;
import cn.mirevo.customer.center.dto.req.event.EventVisitor;
import cn.mirevo.customer.center.dto.req.follow.AllocateInfoDto;
import cn.mirevo.customer.center.dto.req.follow.BaseInfoDto;
import cn.mirevo.customer.center.dto.req.follow.CsAttachInfoDto;
import cn.mirevo.customer.center.dto.req.follow.CsBaseInfo;
import cn.mirevo.customer.center.dto.req.follow.CsStage;
import cn.mirevo.customer.center.dto.req.follow.CsTag;
import cn.mirevo.customer.center.dto.req.follow.FollowInfoDto;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.follow.FormInfoDto;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.dto.req.follow.RadarInfoDto;
import cn.mirevo.customer.center.dto.req.follow.StageInfoDto;
import cn.mirevo.customer.center.dto.req.follow.TagInfoDto;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.service.CcCustomerBindService;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerStageService;
import cn.mirevo.customer.center.service.CcCustomerTagService;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.service.dto.req.FollowRecordParamReqDto;
import com.syrizo.scrm.common.service.dto.req.RadarRecordParamReqDto;
import com.syrizo.scrm.common.service.dto.req.followparam.AllocateInfo;
import com.syrizo.scrm.common.service.dto.req.followparam.CorpTagDto;
import com.syrizo.scrm.common.service.dto.req.followparam.CustomerBaseInfo;
import com.syrizo.scrm.common.service.dto.req.followparam.CustomerStageInfo;
import com.syrizo.scrm.common.service.dto.req.followparam.CustomerTagInfo;
import com.syrizo.scrm.common.service.dto.req.followparam.FollowInfo;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormAccessLogMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelReportMapper;
import com.syrizo.scrm.dal.official.fans.entity.OfficialAccountFans;
import com.syrizo.scrm.dal.official.fans.mapper.OfficialAccountFansMapper;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarAccessLogMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageReasonMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomerCenterServiceImpl implements CustomerCenterService {
    private static final Logger log = LoggerFactory.getLogger(CustomerCenterServiceImpl.class);

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    private PackageMapper packageMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private OfficialAccountFansMapper accountFansMapper;
    @Resource
    private MarketingChannelReportMapper channelReportMapper;
    @Resource
    private MarketingRadarAccessLogMapper radarAccessLogMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private CustomerStageMapper customerStageMapper;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private CcCustomerTagService ccCustomerTagService;
    @Autowired
    private CcCustomerStageService ccCustomerStageService;
    @Autowired
    private CcCustomerBindService ccCustomerBindService;
    @Autowired
    private CcCustomerInfoService ccCustomerInfoService;
    @Autowired
    private CcCustomerFollowRecordService ccCustomerFollowRecordService;
    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;
    @Resource
    private CrmLeadsService crmLeadsService;
    @Autowired
    private CustomerStageReasonMapper stageReasonMapper;
    @Resource
    private DynamicFormAccessLogMapper dynamicFormAccessLogMapper;
    @Autowired
    private CcCustomerEventService ccCustomerEventService;

    /**
     * Source label set on most customer-center requests built here; the SetStageReq overload of
     * pushCustomerStage passes the caller's source through instead, and pushAddMobileEvent sets no
     * source at all.
     */
    private static final String SOURCE = "scrm";

    /**
     * Resolves the contact's customer number from bizId, contactId and unionid, pushes the
     * contact's details, then stores the number on the contact row keyed by corpId and contactId.
     * Any exception in these steps is logged and swallowed.
     */
    @Override
    public void pushContactCustomer(WeworkContact contact) {
        if (contact == null) {
            log.warn("pushContactCustomer contact is null");
            return;
        }
        log.info("contact customer corpId: {}, contact: {}", contact.getCorpId(), contact);
        try {
            // 获取或生成顾客编号
            String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(contact.getBizId(), contact.getContactId(), contact.getUnionid());
            // Set on the in-memory contact before the next call because pushContactDetail reads
            // the number back from the contact; moving it below that call would send the detail
            // request with whatever number the contact held before.
            contact.setCustomerNum(customerNum);

            // 将企微微信用户详情添加到新增到客户中心
            pushContactDetail(contact);

            // Runs only after the detail push returns, so an exception there skips this write and
            // the contact row keeps its previous customer number.
            weworkContactMapper.setCustomerNum(contact.getCorpId(), contact.getContactId(), customerNum);
        } catch (Exception e) {
            log.error("contact customer error: ", e);
        }

    }

    /**
     * Creates a CRM lead only if three checks pass in order: the mobile is a valid phone number,
     * the business has CRM among its packages, and no lead with this mobile exists for the
     * business's corpId. Any failure inside is logged, never thrown.
     */
    @Override
    public void pushMobileCustomer(Long bizId, String mobile, String name, List<String> tagIds, Long userId, Long channelId) {
        try {
            log.info("pushMobileCustomer bizId: {}, mobile: {}, name: {}, userId: {}", bizId, mobile, name, userId);

            // An invalid mobile is logged and the method returns without creating a lead.
            if (!MobileUtils.isPhone(mobile)) {
                log.warn("手机号格式不正确： 不添加到线索： mobile:{}", mobile);
                return;
            }
            // The business row supplies the corpId that keys both the conflict check and the new
            // lead, and its package list decides whether CRM is open.
            BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
            boolean openCrm = this.isOpenCrm(businessCustomer);
            if (!openCrm) {
                return;
            }

            // 创建线索前判断手机号是否有冲突，存在则返回
            CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
            crmLeadsInfoReq.setMobile(mobile);
            crmLeadsInfoReq.setCorpId(businessCustomer.getCorpId());
            boolean exists = crmLeadsService.exists(crmLeadsInfoReq);
            if (exists) {
                log.info("crmLeads exists, mobile: {}", mobile);
                return;
            }
            CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
            crmLeadsReq.setCorpId(businessCustomer.getCorpId());
            crmLeadsReq.setMobile(mobile);
            crmLeadsReq.setName(name);
            crmLeadsReq.setTagIds(tagIds);
            crmLeadsReq.setCreatorId(userId);
            // Every lead from this path is marked with the inner-system allocation rule and the
            // SCRM-sync source type, with the caller's tags, creator and channel attached.
            crmLeadsReq.setAllocRule(RawLeadsAllocRule.INNER_SYSTEM.getValue());
            // A non-negative userId doubles as the allocation target; a negative one, such as the
            // -1 used elsewhere in this class, leaves allocUserId unset so the lead carries only a
            // creator.
            if (userId >= 0) {
                crmLeadsReq.setAllocUserId(userId);
            }
            crmLeadsReq.setSourceType(SourceType.SCRM_SYNC.getValue());
            crmLeadsReq.setChannelId(channelId);
            crmLeadsService.addLeads(crmLeadsReq);
        } catch (Exception e) {
            log.info("mobile customer bizId: {}, mobile: {}", bizId, mobile);
            log.error("mobile customer error: ", e);
        }
    }

    /**
     * Sends a lead with just corpId, mobile and name under the same allocation rule and source
     * type. Unlike pushMobileCustomer it does no phone format check and no existing-lead check,
     * and it sets no tags, creator, allocation user or channel.
     */
    @Override
    public void pushMobile2Crm(Long bizId, String mobile, String name) {
        try {
            log.info("pushMobile2Crm bizId: {}, mobile: {}, name: {}", bizId, mobile, name);
            BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
            boolean openCrm = this.isOpenCrm(businessCustomer);
            if (!openCrm) {
                return;
            }
            CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
            crmLeadsReq.setCorpId(businessCustomer.getCorpId());
            crmLeadsReq.setMobile(mobile);
            crmLeadsReq.setName(name);
            crmLeadsReq.setAllocRule(RawLeadsAllocRule.INNER_SYSTEM.getValue());
            crmLeadsReq.setSourceType(SourceType.SCRM_SYNC.getValue());
            crmLeadsService.addLeads(crmLeadsReq);
        } catch (Exception e) {
            log.info("mobile customer bizId: {}, mobile: {}", bizId, mobile);
            log.error("mobile customer error: ", e);
        }
    }

    /**
     * Records an ADD_MOBILE event for the customer found by mobile within bizId, tagged with the
     * caller's module type. There is no try/catch here, so exceptions from the number or event
     * service reach the caller.
     */
    @Override
    public void pushAddMobileEvent(Long bizId, String mobile, String moduleType) {
        log.info("pushAddMobileEvent bizId: {}, mobile: {}", bizId, mobile);
        // The negation of mobileIsExist is stored as the event's newMobile flag. It is read
        // before getCustomerNumByMobile, so the check reflects the state before that call runs.
        boolean isNewMobile = !ccCustomerNumService.mobileIsExist(bizId, mobile);
        // The customer number is looked up from the mobile alone, scoped by bizId; no contact or
        // cookie identifier is involved.
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
        CustomerEventReq req = new CustomerEventReq();
        req.setBizId(bizId);
        req.setCustomerNum(customerNum);
        req.setEventType(EventType.ADD_MOBILE.getCode());
        EventData eventData = new EventData();
        EventModule eventModule = new EventModule();
        eventModule.setType(moduleType);

        eventData.setMobile(mobile);
        eventData.setNewMobile(isNewMobile);
        eventData.setModule(eventModule);
        req.setEventData(eventData);
        // The event time is the server's current time at the call, not a time supplied by the
        // caller.
        req.setEventTime(new Date());
        ccCustomerEventService.add(req);
    }

    /**
     * Decides whether a business has CRM by splitting its comma-separated pkgIds into longs,
     * asking packageMapper for the system IDs of those packages, and returning true if any of them
     * equals the CRM value. Example: "3,x,7" gives [3, 7] and logs "x"; if the mapper returns the
     * CRM value for either package, the result is true. A blank string, or one in which no token
     * parses, returns false without querying.
     */
    private boolean isOpenCrm(BusinessCustomer businessCustomer) {
        log.info("isOpenCrm businessCustomer: {}", businessCustomer);
        String pkgIdsStr = businessCustomer.getPkgIds();
        if (StringUtils.isBlank(pkgIdsStr)) {
            return false;
        }
        List<Long> pkgIds = Lists.newArrayList();
        if (StringUtils.isNotBlank(pkgIdsStr)) {
            // StringUtils.split treats adjacent commas as one separator, so "3,,7" yields only "3"
            // and "7"; a token with spaces, such as " 7", fails Long.parseLong and is logged and
            // skipped.
            for (String s : StringUtils.split(pkgIdsStr, ",")) {
                try {
                    Long parseLong = Long.parseLong(s);
                    pkgIds.add(parseLong);
                } catch (NumberFormatException e) {
                    log.error("unknown package, bizId={}, packageId:{}", businessCustomer.getId(), s);
                }
            }
        }
        if (!CollectionUtils.isEmpty(pkgIds)) {
            List<Long> systemIds = packageMapper.querySystemIds(pkgIds);
            for (Long id : systemIds) {
                // Compares the int value of each system id with the enum value; the first match
                // ends the loop with true.
                if (id.intValue() == SystemTypeEnum.CRM.getValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves the fan's customer number from bizId, appId, openId and unionId, sets it on the fan
     * and saves the fan row by primary key with the selective update. Errors are logged only.
     */
    @Override
    public void pushOfficialFansCustomer(OfficialAccountFans fans) {
        if (fans == null) {
            log.warn("pushOfficialFansCustomer fans is null");
            return;
        }
        log.info("mobile customer bizId: {}, fans: {}", fans.getBizId(), fans);
        try {
            String customerNum = ccCustomerNumService.getCustomerNumByOfficialFans(fans.getBizId(), fans.getAppId(), fans.getOpenId(), fans.getUnionId());
            fans.setCustomerNum(customerNum);
            accountFansMapper.updateByPrimaryKeySelective(fans);
        } catch (Exception e) {
            log.error("mobile customer error: ", e);
        }
    }

    /**
     * Gives a channel report a customer number by choosing one identity source in priority order,
     * then saves the report row by primary key with the selective update. Errors are logged only.
     */
    @Override
    public void pushChannelReportCustomer(MarketingChannelReport channelReport) {
        if (channelReport == null) {
            log.warn("pushChannelReportCustomer channelReport is null");
            return;
        }
        log.info("channel report bizId: {}, channelReport: {}", channelReport.getBizId(), channelReport);
        try {
            String customerNum = null;

            // 分别根据不同的userId，生成SCRM ID
            if (StringUtils.isNotEmpty(channelReport.getAppId()) && !channelReport.getAppId().equals(channelReport.getCorpId()) && StringUtils.isNotBlank(channelReport.getOpenId())) {
                customerNum = ccCustomerNumService.getCustomerNumByOfficialFans(channelReport.getBizId(), channelReport.getAppId(), channelReport.getOpenId(), channelReport.getUnionId());
            } else if (StringUtils.isNotBlank(channelReport.getContactId())) {
                customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(channelReport.getBizId(), channelReport.getContactId(), null);
            } else if (StringUtils.isNotBlank(channelReport.getOpenId())){
                customerNum = ccCustomerNumService.getCustomerNumByWeworkOpenId(channelReport.getBizId(), channelReport.getOpenId());
            } else{
                // The final fallback runs even when uniqId is blank, and whatever it returns is
                // written to the report.
                customerNum = ccCustomerNumService.getCustomerNumByH5Cookie(channelReport.getBizId(), channelReport.getUniqId());
            }
            channelReport.setCustomerNum(customerNum);
            channelReportMapper.updateByPrimaryKeySelective(channelReport);
        } catch (Exception e) {
            log.error("channel report error: ", e);
        }
    }

    /**
     * Works like the channel-report resolver without the official-fan branch: contact id, then
     * openId, then the uniqId cookie. The contact check uses isNotEmpty, so a whitespace-only
     * contactId still takes the first branch.
     */
    @Override
    public void pushRadarAccessLogCustomer(MarketingRadarAccessLog radarAccessLog) {
        if (radarAccessLog == null) {
            log.warn("pushContactRelation radarAccessLog is null");
            return;
        }
        log.info("radar access log bizId: {}, radarAccessLogId: {}", radarAccessLog.getBizId(), radarAccessLog.getId());
        try {
            String customerNum = null;
            if (StringUtils.isNotEmpty(radarAccessLog.getContactId())) {
                customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(radarAccessLog.getBizId(), radarAccessLog.getContactId(), null);
            } else if (StringUtils.isNotBlank(radarAccessLog.getOpenId())) {
                customerNum = ccCustomerNumService.getCustomerNumByWeworkOpenId(radarAccessLog.getBizId(), radarAccessLog.getOpenId());
            } else {
                customerNum = ccCustomerNumService.getCustomerNumByH5Cookie(radarAccessLog.getBizId(), radarAccessLog.getUniqId());
            }
            radarAccessLog.setCustomerNum(customerNum);
            radarAccessLogMapper.updateByPrimaryKeySelective(radarAccessLog);
        } catch (Exception e) {
            log.error("radar access log error: ", e);
        }
    }


    /**
     * Builds a binding between the customer, resolved from the relation's contactId, and the WeCom
     * user number found by corpId and weworkUserId. It uses user id -1 and carries the relation's
     * delete flag; validate() runs before setBinding, so anything it raises lands in the catch and
     * no binding is sent.
     */
    @Override
    public void pushContactRelation(WeworkContactRelation contactRelation) {
        if (contactRelation == null) {
            log.warn("pushContactRelation contactRelation is null");
            return;
        }
        log.info("contact relation bizId: {}, contactRelationId: {}", contactRelation.getBizId(), contactRelation.getId());
        try {
            SetBindingReq bindingReq = new SetBindingReq();
            bindingReq.setBizId(contactRelation.getBizId());
            String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(contactRelation.getBizId(), contactRelation.getContactId(), null);
            bindingReq.setCustomerNum(customerNum);
            bindingReq.setSource(SOURCE);
            bindingReq.setUserId(-1L);
            String weworkUserNum = weworkUserMapper.getNumByCorpIdAndWeworkUserId(contactRelation.getCorpId(), contactRelation.getWeworkUserId());
            bindingReq.setWeworkUserNum(weworkUserNum);
            bindingReq.setIsDeleted(contactRelation.getIsDeleted());
            // The null check comes first so the == 1 comparison never meets a null flag; a null or
            // other flag still forwards isDeleted, but with no delete time.
            if (Objects.nonNull(contactRelation.getIsDeleted()) && contactRelation.getIsDeleted() == 1) {
                bindingReq.setDeleteTime(contactRelation.getDeletedTime());
            }
            bindingReq.validate();
            ccCustomerBindService.setBinding(bindingReq);
        } catch (Exception e) {
            log.error("contact relation error: ", e);
        }
    }

    /**
     * Adds and removes customer tags in one request. Blank ids are filtered out of both lists
     * first, into new lists, so the caller's lists are untouched. Example: add [" ", "t1"] and
     * delete [""] become ["t1"] and [], and the request is sent; add [""] with delete null leaves
     * both empty, so the method warns and returns. A null list stays null when the other list has
     * ids.
     */
    @Override
    public void pushTagRelation(Long bizId, String weworkUserNum, String customerNum, List<String> addTagIds, List<String> delTagIds) {
        log.info("pushTagRelation bizId: {}, customerNum: {}, addTagIds: {}, delTagIds: {}", bizId, customerNum, addTagIds, delTagIds);
        if (CollectionUtils.isNotEmpty(addTagIds)) {
            addTagIds = addTagIds.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        }
        if (CollectionUtils.isNotEmpty(delTagIds)) {
            delTagIds = delTagIds.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());

        }
        if (CollectionUtils.isEmpty(addTagIds) && CollectionUtils.isEmpty(delTagIds)) {
            log.warn("pushTagRelation addTagIds is empty && delTagIds is empty");
            return;
        }
        try {
            AttachTagReq tagReq = new AttachTagReq();
            tagReq.setBizId(bizId);
            tagReq.setWeworkUserNum(weworkUserNum);
            tagReq.setCustomerNum(customerNum);
            tagReq.setSource(SOURCE);
            tagReq.setAddTagIds(addTagIds);
            tagReq.setRemoveTagIds(delTagIds);
            ccCustomerTagService.attachTag(tagReq);
        } catch (Exception e) {
            log.error("push tag relation error: ", e);
        }

    }

    /**
     * Maps a WeCom contact stage onto a stage request for the customer resolved from its
     * contactId, with SOURCE and user id -1. Errors are logged only.
     */
    @Override
    public void pushCustomerStage(WeworkContactStage stage) {
        if (stage == null) {
            log.warn("pushCustomerStage stage is null");
            return;
        }
        log.info("customer stage corpId: {}, contactStageId: {}", stage.getCorpId(), stage.getId());
        try {
            SetStageReq stageReq = new SetStageReq();
            stageReq.setBizId(stage.getBizId());
            String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(stage.getBizId(), stage.getContactId(), null);
            stageReq.setCustomerNum(customerNum);
            stageReq.setRemark(stage.getRemark());
            stageReq.setSource(SOURCE);
            stageReq.setUserId(-1L);
            stageReq.setStageId(stage.getStageId());
            stageReq.setFinalStageId(stage.getFinalStageId());
            stageReq.setStatus(stage.getStatus());
            // stageId falls back to finalStageId: stageId null with finalStageId 12 sends 12 in
            // both fields; a non-null stageId is kept as is.
            if (stageReq.getStageId() == null) {
                stageReq.setStageId(stage.getFinalStageId());
            }
            stageReq.setWeworkUserNum(stage.getWeworkUserNum());
            // 流自动标记原因
            if (Objects.nonNull(stage.getStageReasonId())) {
                // When a reason id is present, its text is looked up and both the text and the id
                // are sent; without one, neither field is set.
                String stageReason = stageReasonMapper.selectStageReasonById(stage.getStageReasonId());
                stageReq.setStageReason(stageReason);
                stageReq.setStageReasonId(stage.getStageReasonId());
            }
            ccCustomerStageService.setStage(stageReq);
        } catch (Exception e) {
            log.error("customer stage error: ", e);
        }

    }

    /**
     * Copies the caller's request into a fresh one instead of forwarding it. It keeps the caller's
     * customer number and source, forces user id -1, and applies the same stageId fallback.
     * Because stageReason is not copied, any reason text on the input is replaced by the looked-up
     * text, or dropped when stageReasonId is null.
     */
    @Override
    public void pushCustomerStage(SetStageReq stage) {
        if (stage == null) {
            log.warn("pushCustomerStage stage is null");
            return;
        }
        log.info("customer stage bizId: {}, param: {}", stage.getBizId(), JSONObject.toJSONString(stage));
        try {
            SetStageReq stageReq = new SetStageReq();
            stageReq.setBizId(stage.getBizId());
            stageReq.setCustomerNum(stage.getCustomerNum());
            stageReq.setRemark(stage.getRemark());
            stageReq.setSource(stage.getSource());
            stageReq.setUserId(-1L);
            stageReq.setStageId(stage.getStageId());
            stageReq.setFinalStageId(stage.getFinalStageId());
            stageReq.setStatus(stage.getStatus());
            if (stageReq.getStageId() == null) {
                stageReq.setStageId(stage.getFinalStageId());
            }
            stageReq.setWeworkUserNum(stage.getWeworkUserNum());
            // 流自动标记原因
            if (Objects.nonNull(stage.getStageReasonId())) {
                String stageReason = stageReasonMapper.selectStageReasonById(stage.getStageReasonId());
                stageReq.setStageReason(stageReason);
                stageReq.setStageReasonId(stage.getStageReasonId());
            }
            ccCustomerStageService.setStage(stageReq);
        } catch (Exception e) {
            log.error("customer stage error: ", e);
        }

    }

    /**
     * Links a contact and a mobile under bizId, passing moduleType along to the number service;
     * only the number service is called, and its errors are logged only.
     */
    @Override
    public void bindCustomer(Long bizId, String corpId, String contactId, String mobile, String moduleType) {
        log.info("bind customer bizId: {}, contactId: {}, mobile: {}, moduleType:{}", bizId, contactId, mobile, moduleType);
        try {
            ccCustomerNumService.bindWeworkContactAndMobile(bizId, contactId, mobile, moduleType);
        } catch (Exception e) {
            log.error("bind customer error: ", e);
        }
    }

    /**
     * Builds a follow request for the customer resolved from weworkContactId. The remark becomes
     * the follow content, the record's content the view content, its creation time the follow time
     * and operatorName the user name. Only the add call is guarded, so exceptions from the number
     * lookup or JSON parsing reach the caller.
     */
    @Override
    public void pushFollowRecord(FollowRecord reqDto, String remark, String operatorName) {
        log.info("customer follow record corpId: {}, reqDto: {}", reqDto.getCorpId(), reqDto);

        FollowReq req = new FollowReq();
        req.setBizId(reqDto.getBizId());
        String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(reqDto.getBizId(), reqDto.getWeworkContactId(), null);
        req.setWeworkUserNum(reqDto.getWeworkUserNum());
        req.setUserId(reqDto.getUserId());
        req.setCustomerNum(customerNum);
        req.setSource(SOURCE);
        req.setFollowType(reqDto.getType());
        req.setFollowContent(remark);
        req.setViewContent(reqDto.getContent());
        req.setFollowTime(reqDto.getCreateTime());
        req.setWeworkUserName(operatorName);

        // The structured payload depends on the record's type and params; see buildJsonContentDto.
        JsonContentDto contentDto = buildJsonContentDto(reqDto);
        req.setJsonContent(contentDto);
        log.info("pushFollowRecord req: {}", req);
        try {
            ccCustomerFollowRecordService.add(req);
        } catch (Exception e) {
            log.error("customer stage error: ", e);
        }

    }

    /**
     * Expects contact.getCustomerNum() to be set already, as pushContactCustomer does first; with
     * no try/catch here, failures surface in that method's catch when called from there.
     */
    @Override
    public void pushContactDetail(WeworkContact contact) {
        CustomerDetailReq detailReq = initCustomerBasicInfo(contact.getBizId(), contact.getCustomerNum(), contact);
        log.info("pushContactDetail: customerNum: {}", contact.getCustomerNum());
        ccCustomerDetailService.add(detailReq);
    }

    /**
     * Gives a form access log a customer number, preferring the contact id, then the openId, then
     * the cookie, and saves it by primary key with the selective update. A null log returns
     * silently.
     */
    @Override
    public void pushFormAccessLog(DynamicFormAccessLog formAccessLog) {
        if (formAccessLog == null) {
            return;
        }
        try {
            log.info("form access log bizId: {}, formAccessLogId: {}", formAccessLog.getBizId(), formAccessLog.getId());

            String customerNum = null;
            String contactCustomerNum = null;
            String openIdCustomerNum = null;
            // Both id lookups sit under the openId check: a contactId without an openId is never
            // looked up. Example: openId blank, contactId "c1", cookie "k", so only the cookie
            // lookup runs.
            if (StringUtils.isNotBlank(formAccessLog.getOpenId())) {
                openIdCustomerNum = ccCustomerNumService.getCustomerNumByWeworkOpenId(formAccessLog.getBizId(), formAccessLog.getOpenId());
                if (StringUtils.isNotEmpty(formAccessLog.getContactId())) {
                    contactCustomerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(formAccessLog.getBizId(), formAccessLog.getContactId(), null);
                }
            }
            // The contact's number wins when it is non-blank; otherwise the openId number is used,
            // which may itself be null.
            customerNum = StringUtils.isNotBlank(contactCustomerNum) ? contactCustomerNum : openIdCustomerNum;

            // The cookie is consulted only when both earlier lookups gave nothing and a cookie
            // exists; otherwise customerNum stays null when it is set on the log.
            if (StringUtils.isBlank(customerNum) && StringUtils.isNotBlank(formAccessLog.getCookie())) {
                customerNum = ccCustomerNumService.getCustomerNumByH5Cookie(formAccessLog.getBizId(), formAccessLog.getCookie());
            }
            formAccessLog.setCustomerNum(customerNum);
            dynamicFormAccessLogMapper.updateByPrimaryKeySelective(formAccessLog);

        } catch (Exception e) {
            log.error("form access log error: ", e);
        }
    }

    /**
     * Records a VISIT_PAGE event stamped with the current time and SOURCE, carrying the caller's
     * page, module, sharer, visitor and access number as given. Only the add call is guarded.
     */
    @Override
    public void saveVisitPage(Long bizId, String customerNum, String accessNum, EventPage eventPage, EventModule module, EventSharer sharer, EventVisitor visitor) {
        CustomerEventReq eventReq = new CustomerEventReq();
        eventReq.setEventType(EventType.VISIT_PAGE.getCode());
        eventReq.setSource(SOURCE);
        eventReq.setEventTime(new Date());
        eventReq.setBizId(bizId);
        eventReq.setCustomerNum(customerNum);
        EventData eventData = new EventData();
        eventReq.setEventData(eventData);
        eventData.setAccessNum(accessNum);
        eventData.setPage(eventPage);
        eventData.setModule(module);
        eventData.setSharer(sharer);
        eventData.setVisitor(visitor);
        log.info("save visit page event: {}", eventReq);
        try {
            ccCustomerEventService.add(eventReq);

        } catch (Exception e) {
            log.error("add visit page event data error: ", e);
        }
    }

    /**
     * Records an ADD_MOBILE event for a customer number the caller already has. Unlike
     * pushAddMobileEvent, it sets SOURCE, fills the module's num and name as well as its type,
     * sets no newMobile flag and logs add failures.
     */
    @Override
    public void saveAddMobile(Long bizId, String customerNum, String mobile, String type, String num, String name) {
        CustomerEventReq eventReq = new CustomerEventReq();
        eventReq.setEventType(EventType.ADD_MOBILE.getCode());
        eventReq.setSource(SOURCE);
        eventReq.setEventTime(new Date());
        eventReq.setBizId(bizId);
        eventReq.setCustomerNum(customerNum);
        EventData eventData = new EventData();
        eventReq.setEventData(eventData);
        eventData.setMobile(mobile);

        EventModule eventModule = new EventModule();
        eventData.setModule(eventModule);
        eventModule.setType(type);
        eventModule.setNum(num);
        eventModule.setName(name);
        try {
            ccCustomerEventService.add(eventReq);
        } catch (Exception e) {
            log.error("save add mobile event error: ", e);
        }
    }

    /**
     * Returns an empty JsonContentDto when params are blank or the type matches no branch;
     * otherwise one section is filled from the parsed params. Types below 6 parse as
     * FollowRecordParamReqDto and switch on 1 to 5. Types 6 and up are compared only with the
     * radar and form follow values, each of which has its own params class.
     */
    @Override
    public JsonContentDto buildJsonContentDto(FollowRecord reqDto) {
        JsonContentDto dto = new JsonContentDto();
        if (StringUtils.isNotBlank(reqDto.getParams())) {
            // Example: type 3 whose parsed params hold a follow info fills stage, tag and follow
            // sections together; the same type without it leaves the DTO empty, and types 0 or
            // below parse but fill nothing.
            if (reqDto.getType() < 6) {
                log.info("buildJsonContentDto param: {}", reqDto.getParams());
                FollowRecordParamReqDto paramReqDto = JSONObject.parseObject(reqDto.getParams(), FollowRecordParamReqDto.class);
                // A null parse result skips the switch, so the empty DTO is returned.
                if (paramReqDto != null) {
                    switch (reqDto.getType()) {
                        case 1: { // 客户基础信息变更
                            CustomerBaseInfo baseInfo = paramReqDto.getCustomerBaseInfo();
                            if (baseInfo != null) {
                                BaseInfoDto baseInfoDto = buildBaseInfo(baseInfo);
                                dto.setBaseInfo(baseInfoDto);
                            }
                            break;
                        }
                        case 2: { // 客户阶段
                            CustomerStageInfo stageInfo = paramReqDto.getCustomerStageInfo();
                            if (stageInfo != null) {
                                StageInfoDto stageInfoDto = buildStageInfo(stageInfo.getOldStageId(), stageInfo.getNewStageId());
                                dto.setStageInfo(stageInfoDto);
                            }
                            break;
                        }
                        case 3: { // 客户进度
                            FollowInfo followInfo = paramReqDto.getFollowInfo();
                            if (followInfo != null) {
                                FollowInfoDto followInfoDto = buildFollowInfo(followInfo);
                                StageInfoDto stageInfoDto = buildStageInfo(followInfo.getOldStageId(), followInfo.getNewStageId());
                                TagInfoDto tagInfoDto = buildTagInfo(followInfo.getOldTags(), followInfo.getNewTags());

                                dto.setStageInfo(stageInfoDto);
                                dto.setTagInfo(tagInfoDto);
                                dto.setFollowInfo(followInfoDto);
                            }
                            break;
                        }
                        case 4: { // 标签变更
                            CustomerTagInfo tagInfo = paramReqDto.getCustomerTagInfo();
                            if (tagInfo != null) {
                                TagInfoDto tagInfoDto = buildTagInfo(tagInfo.getOldTags(), tagInfo.getNewTags());
                                dto.setTagInfo(tagInfoDto);
                            }
                            break;
                        }
                        case 5:// 流转
                            // Allocation info is filled only when present; its fields are copied
                            // one to one by buildAllocateInfo.
                            if (paramReqDto.getAllocateInfo() != null) {
                                AllocateInfo allocateInfo = paramReqDto.getAllocateInfo();
                                if (allocateInfo != null) {
                                    AllocateInfoDto allocateInfoDto = buildAllocateInfo(allocateInfo);
                                    dto.setAllocateInfo(allocateInfoDto);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (reqDto.getType() == CustomerFollowType.RADAR.getValue()) {
                // Radar params are copied field by field: view time, progress, duration, file URL
                // and title.
                RadarRecordParamReqDto paramReqDto = JSONObject.parseObject(reqDto.getParams(), RadarRecordParamReqDto.class);
                if (paramReqDto != null) {
                    RadarInfoDto radarInfoDto = new RadarInfoDto();
                    radarInfoDto.setViewTime(paramReqDto.getViewTime());
                    radarInfoDto.setProgress(paramReqDto.getProgress());
                    radarInfoDto.setDuration(paramReqDto.getDuration());
                    radarInfoDto.setFileUrl(paramReqDto.getFileUrl());
                    radarInfoDto.setTitle(paramReqDto.getTitle());
                    dto.setRadarInfo(radarInfoDto);
                }

            } else if (reqDto.getType() == CustomerFollowType.FORM_CUSTOMER_FOLLOW.getValue()) {
                // Form params are parsed straight into the customer-center form DTO and attached
                // unchanged.
                FormInfoDto formInfoDto = JSONObject.parseObject(reqDto.getParams(), FormInfoDto.class);
                if (formInfoDto != null) {
                    dto.setFormInfoDto(formInfoDto);
                }
            }
        }
        return dto;
    }

    /**
     * Splits the flat old and new base-info fields into two snapshots: description, remark
     * mobiles, remark name and region.
     */
    private BaseInfoDto buildBaseInfo(CustomerBaseInfo baseInfo) {
        CsBaseInfo oldInfo = new CsBaseInfo();
        oldInfo.setDescription(baseInfo.getOldDescription());
        oldInfo.setRemarkMobile(baseInfo.getOldRemarkMobiles());
        oldInfo.setRemarkName(baseInfo.getOldRemarkName());
        oldInfo.setRegion(baseInfo.getOldRegion());

        CsBaseInfo newInfo = new CsBaseInfo();
        newInfo.setDescription(baseInfo.getNewDescription());
        newInfo.setRemarkMobile(baseInfo.getNewRemarkMobiles());
        newInfo.setRemarkName(baseInfo.getNewRemarkName());
        newInfo.setRegion(baseInfo.getNewRegion());

        BaseInfoDto infoDto = new BaseInfoDto();
        infoDto.setOldBasicInfo(oldInfo);
        infoDto.setNewBasicInfo(newInfo);
        return infoDto;
    }

    /**
     * Always returns both an old and a new stage object. Each non-null id costs one mapper query
     * and fills the name, type and value when a row is found. A null id leaves an empty object,
     * and a missing row leaves only the id: old null with new 8 and no row gives an empty old
     * stage and a new stage holding just 8.
     */
    private StageInfoDto buildStageInfo(Long oldStageId, Long newStageId) {
        CsStage oldStage = new CsStage();
        if (oldStageId != null) {
            CustomerStage oldCustomerStage = customerStageMapper.queryStageByPrimaryKey(oldStageId);
            oldStage.setStageId(oldStageId);
            if (Objects.nonNull(oldCustomerStage)) {
                oldStage.setStageName(oldCustomerStage.getStageName());
                oldStage.setType(oldCustomerStage.getType());
                oldStage.setStageValue(oldCustomerStage.getStageValue());
            }
        }
        CsStage newStage = new CsStage();
        if (newStageId != null) {
            CustomerStage newCustomerStage = customerStageMapper.queryStageByPrimaryKey(newStageId);
            newStage.setStageId(newStageId);
            if (Objects.nonNull(newCustomerStage)) {
                newStage.setStageName(newCustomerStage.getStageName());
                newStage.setType(newCustomerStage.getType());
                newStage.setStageValue(newCustomerStage.getStageValue());
            }
        }
        StageInfoDto infoDto = new StageInfoDto();
        infoDto.setOldStage(oldStage);
        infoDto.setNewStage(newStage);

        return infoDto;
    }

    /**
     * Copies each attachment's name and URL, keeping an empty list rather than null when there are
     * none; the call record number is sent as callRecordId.
     */
    private FollowInfoDto buildFollowInfo(FollowInfo followInfo) {
        FollowInfoDto infoDto = new FollowInfoDto();
        List<CsAttachInfoDto> attachInfoDtos = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(followInfo.getAttachments())) {
            followInfo.getAttachments().forEach(attachment -> {
                CsAttachInfoDto attachInfoDto = new CsAttachInfoDto();
                attachInfoDto.setName(attachment.getName());
                attachInfoDto.setUrl(attachment.getUrl());
                attachInfoDtos.add(attachInfoDto);
            });
        }
        infoDto.setAttachments(attachInfoDtos);
        infoDto.setRemark(followInfo.getRemark());
        infoDto.setCallRecordId(followInfo.getCallRecordNum());
        return infoDto;
    }

    /**
     * Converts both tag lists in order into id and name pairs; a null or empty input gives an
     * empty list, so neither side is null.
     */
    private TagInfoDto buildTagInfo(List<CorpTagDto> oldTags, List<CorpTagDto> newTags) {
        List<CsTag> csOldTags = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(oldTags)) {
            oldTags.forEach(tag -> {
                CsTag oldTag = new CsTag();
                oldTag.setTagId(tag.getTagId());
                oldTag.setTagName(tag.getTagName());
                csOldTags.add(oldTag);
            });
        }

        List<CsTag> csNewTags = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(newTags)) {
            newTags.forEach(tag -> {
                CsTag newTag = new CsTag();
                newTag.setTagId(tag.getTagId());
                newTag.setTagName(tag.getTagName());
                csNewTags.add(newTag);
            });
        }

        TagInfoDto tagInfoDto = new TagInfoDto();
        tagInfoDto.setOldTag(csOldTags);
        tagInfoDto.setNewTag(csNewTags);

        return tagInfoDto;
    }

    /**
     * Copies the allocation type, contact id and the handover and takeover user ids into the
     * customer-center DTO.
     */
    private AllocateInfoDto buildAllocateInfo(AllocateInfo allocateInfo) {
        AllocateInfoDto infoDto = new AllocateInfoDto();
        infoDto.setAllocateType(allocateInfo.getAllocateType());
        infoDto.setContactId(allocateInfo.getContactId());
        infoDto.setHandoverUserId(allocateInfo.getHandoverUserId());
        infoDto.setTakeoverUserId(allocateInfo.getTakeoverUserId());
        return infoDto;
    }

    /**
     * Builds the customer detail from the contact's name, avatar, corp names, type and gender,
     * with SOURCE as source. bizId and customerNum come in as separate arguments;
     * pushContactDetail passes the contact's own values. The contact's channel number is sent as
     * channelId.
     */
    private CustomerDetailReq initCustomerBasicInfo(Long bizId, String customerNum, WeworkContact contact) {
        CustomerDetailReq detailReq = new CustomerDetailReq();
        detailReq.setBizId(bizId);
        detailReq.setCustomerNum(customerNum);
        detailReq.setName(contact.getName());
        detailReq.setAvatar(contact.getAvatar());
        detailReq.setCorpName(contact.getCorpName());
        detailReq.setCorpFullName(contact.getCorpFullName());
        detailReq.setType(contact.getType());
        detailReq.setGender(contact.getGender());
        detailReq.setSource(SOURCE);
        detailReq.setChannelId(contact.getChannelNum());
        return detailReq;
    }


}
