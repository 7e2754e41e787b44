/*
 * Copies the first remark mobile number of an enterprise-WeChat contact into the customer center,
 * and into CRM leads when the business has CRM enabled, then publishes a base_info_edit_callback
 * message to Kafka. doSync loads the business flag and the customer detail, then picks the edit
 * path when the customer already has mobile1 and the add path otherwise. Both paths first drop the
 * number if it belongs to a different contact. CRM work always runs before the customer-center
 * update, and most failures are caught and logged rather than thrown, so a call can finish with
 * only some systems updated.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.ModBaseInfoDto;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmModMobileReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CommonKafkaMsg;
import com.syrizo.scrm.common.enums.SysChannelEnum;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.dto.resp.BizSimpleDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.synctask.service.RemarkMobileSyncService;
import com.syrizo.scrm.synctask.service.dto.RemarkMobileSyncDto;
import com.syrizo.scrm.wework.contact.service.ContactCenterService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class RemarkMobileSyncServiceImpl implements RemarkMobileSyncService {

    private static final Logger log = LoggerFactory.getLogger(RemarkMobileSyncServiceImpl.class);

    /**
     * Kafka topic that receives the callback message built in sendCallbackToKafka.
     */
    @Value("${kafka.topic.scrm_common_msg}")
    private String topic;

    /**
     * Supplies the message key for each callback sent to Kafka.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Autowired
    private ChannelMapper channelMapper;

    @Autowired
    private ContactCenterService contactCenterService;

    @Autowired
    private CrmLeadsService crmLeadsService;

    @Autowired
    private ScrmBizService scrmBizService;

    @Autowired
    private CcCustomerInfoService ccCustomerInfoService;

    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    @Override
    public void doSync(RemarkMobileSyncDto params) {
        log.info("同步企微备注手机号到CRM与客户中心, params:{}", params);
        // Only the first list entry is checked and used; a blank first entry ends the sync even
        // when later entries hold numbers. Trimming happens only after this blank check.
        if (CollectionUtils.isEmpty(params.getRemarkMobile())
                || StringUtils.isBlank(params.getRemarkMobile().get(0))) {
            log.info("场景3: 没有备注手机号，无需操作。");
            return;
        }
        //备注手机号只取第一个
        String mobile = params.getRemarkMobile().get(0).trim();
        Long bizId = params.getBizId();
        String customerNum = params.getCustomerNum();
        //根据bizId查询biz表信息
        BizSimpleDto biz = scrmBizService.getById(params.getBizId());
        //是否开通crm
        boolean isOpenCrm = Objects.equals(biz.getIsOpenCrm(), NumberUtils.INTEGER_ONE);

        // isOpenCrm is true only when the flag equals 1, so a null flag counts as not open. The
        // detail fetched here is read before any update, so its mobiles are the old values later
        // sent as oldMobile1 and oldMobile2.
        CustomerDetailResp detailResp = ccCustomerInfoService.queryCustomerDetail(bizId, customerNum);
        //场景1:  企业微信已经绑定手机号A，需要修改备注手机号B
        log.info("query customer detail mobile1:{}, mobile2:{}", detailResp.getMobile1(), detailResp.getMobile2());
        // A non-blank mobile1 selects the edit path; a customer with only mobile2 set still takes
        // the add path.
        if (StringUtils.isNotBlank(detailResp.getMobile1())) {
            caseOneEditMobile(params, detailResp, mobile, isOpenCrm);
            return;
        }
        //场景2: 企业微信原来没有绑定手机号，需要增加备注手机号
        caseTwoAddMobile(params, detailResp, mobile, isOpenCrm);
    }

    /**
     * Edit path: CRM first, then the customer center and the callback, but only when makeCrmLeads
     * does not report that a lead already exists for the new number.
     */
    private void caseOneEditMobile(RemarkMobileSyncDto params, CustomerDetailResp detailResp,
                                   String mobile, boolean isOpenCrm) {
        log.info("场景1: 企业微信已经绑定手机号A，尝试绑定备注手机号B。" +
                        "params:{}, detailResp:{}, mobile:{}, isOpenCrm:{}",
                params, detailResp, mobile, isOpenCrm);
        Long bizId = params.getBizId();
        String corpId = params.getCorpId();
        String contactId = params.getContactId();
        String customerNum = params.getCustomerNum();
        Long userId = params.getAllocUserId();
        String name = params.getName();
        List<String> tagIds = params.getTagIds();
        //判断手机号是否已经绑定微信.如果是绑定微信，则忽略
        if (checkMobileBindCustomer(bizId, mobile, contactId)) {
            log.info("手机号[{}]已经绑定微信，忽略该备注手机号", mobile);
            return;
        }
        // Only a warning; an unchanged number is still processed.
        if (mobile.equals(detailResp.getMobile1()) || mobile.equals(detailResp.getMobile2())) {
            log.warn("手机号可能并没有修改, mobile:{}, mobile1:{}, mobile2:{}",
                    mobile, detailResp.getMobile1(), detailResp.getMobile2());
        }
        // Starts true, so the customer center is updated when CRM is not open and also when
        // makeCrmLeads throws before returning.
        boolean flag = true;
        try {
            if (isOpenCrm) {
                flag = makeCrmLeads(corpId, bizId, mobile, userId, name, tagIds, contactId, detailResp);
            }
        } catch (Exception e) {
            log.error("modMobile error: ", e);
        }
        try {
            // False only when makeCrmLeads found an existing lead for the new mobile; then the
            // customer-center binding and the callback are both skipped.
            if (flag) {
                modMobileToCustomer(bizId, customerNum, mobile);
                // Shares the try with the customer update, so if modMobileToCustomer throws, no
                // callback is sent.
                sendCallbackToKafka(params, detailResp, mobile);
            } else {
                log.info("由于CRM线索已经存在，不改动客户中心归属。bizId:{}, mobile:{}, contactId:{}",
                        bizId, mobile, contactId);
            }
        } catch (Exception e) {
            log.error("modMobile error: ", e);
        }
    }

    /**
     * Add path: unlike the edit path, addCrmLeads runs whether or not a lead exists; the lookup
     * only chooses the log message.
     */
    private void caseTwoAddMobile(RemarkMobileSyncDto params, CustomerDetailResp detailResp, String mobile,
                                  boolean isOpenCrm) {
        log.info("场景2: 企业微信原来没绑定手机号，尝试绑定备注手机号。" +
                        "params:{}, detailResp:{}, mobile:{}, isOpenCrm:{}",
                params, detailResp, mobile, isOpenCrm);

        Long bizId = params.getBizId();
        String corpId = params.getCorpId();
        String contactId = params.getContactId();
        String customerNum = params.getCustomerNum();
        Long userId = params.getAllocUserId();
        String name = params.getName();
        List<String> tagIds = params.getTagIds();

        //判断手机号是否已经绑定微信.如果是绑定微信，则忽略
        if (checkMobileBindCustomer(bizId, mobile, contactId)) {
            log.info("手机号[{}]已经绑定微信，忽略该备注手机号", mobile);
            return;
        }

        // One try covers all steps, so an exception from getCrmLeadsInfo skips the customer update
        // and the callback. addCrmLeads catches its own errors, so its failures do not stop them.
        try {
            if (isOpenCrm) {
                CrmLeadsInfoResp leads = getCrmLeadsInfo(bizId, corpId, mobile);
                if (leads != null) {
                    log.info("线索已存在，仍然尝试推送线索到CRM触发内置分配逻辑。bizId:{}, mobile:{}, leadsId:{}",
                            bizId, mobile, leads.getId());
                } else {
                    log.info("线索不存在，即将产生新线索。bizId:{}, mobile:{}",
                            bizId, mobile);
                }
                addCrmLeads(bizId, corpId, mobile, name, tagIds, userId, contactId);
            }

            //修改客户中心 绑定第一个手机号
            modMobileToCustomer(bizId, customerNum, mobile);
            sendCallbackToKafka(params, detailResp, mobile);
        } catch (Exception e) {
            log.error("modMobile error: ", e);
        }
    }


    /**
     * Sends only mobile1, tagged with the remark-mobile module type and source "scrm"; the request
     * carries no mobile2.
     */
    private void modMobileToCustomer(Long bizId, String customerNum, String mobile) {
        log.info("修改客户中心手机号绑定关系, bizId:{}, customerNum: {}, mobile: {}", bizId, customerNum, mobile);
        ModMobileReq req = new ModMobileReq();
        req.setBizId(bizId);
        req.setMobile1(mobile);
        req.setCustomerNum(customerNum);
        req.setModuleType(ModuleType.REMARK_MOBILE.getCode());
        req.setSource("scrm");
        ccCustomerInfoService.modCustomerMobiles(req);
    }

    /**
     * Returns true only when the mobile maps to a customer number whose contact id is non-blank
     * and differs from expectedContactId. Example: mobile maps to a customer with contact x;
     * expected y gives true and the number is ignored, expected x gives false and the sync goes
     * on.
     */
    private boolean checkMobileBindCustomer(Long bizId, String mobile, String expectedContactId) {
        log.info("检测手机号是否已绑定微信, bizId:{}, mobile:{}", bizId, mobile);
        boolean ret = false;
        //根据手机号查找客户编号
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
        // A mobile with no customer number is unbound, so the caller proceeds.
        if (StringUtils.isBlank(customerNum)) {
            log.info("mobile customerNum is empty");
            return false;
        }
        String contactId = ccCustomerNumService.getWeworkContactId(bizId, customerNum);
        if (StringUtils.isNotBlank(contactId)) {
            // A blank contact id leaves ret false, so a number bound to a customer without a
            // contact is still accepted.
            ret = !Objects.equals(contactId, expectedContactId);
            log.info("手机号已绑定{}微信, bizId:{}, mobile:{}, contactId:{}",
                    ret ? "其它" : "当前", bizId, mobile, contactId);
        } else {
            log.info("手机号未绑定微信, bizId:{}, mobile:{}", bizId, mobile);
        }
        return ret;
    }

    /**
     * Looks up two leads: the one found for this customer's current detail and mobile, and one
     * keyed by the new mobile. Returns false when the new-mobile lead exists, after possibly
     * storing the new number as mobile1 of the other lead. Otherwise moves the customer's lead to
     * the new mobile if there is one, calls addCrmLeads and returns true.
     */
    public boolean makeCrmLeads(String corpId, Long bizId, String mobile, Long userId, String name,
                                List<String> tagIds, String contactId, CustomerDetailResp detailResp) {
        log.info("make crm leads, corpId:{}, mobile:{}", corpId, mobile);
        //查找crm中是否有旧线索
        CrmLeadsInfoResp existsLeads = contactCenterService.checkAndGetCrmLeads(bizId, corpId, detailResp, mobile);
        //查找crm中是否有新线索
        CrmLeadsInfoResp newLeads = contactCenterService.getCrmLeadsInfo(bizId, corpId, mobile);
        if (newLeads != null) {
            log.info("手机号线索已存在，不改变企微客户与手机号的绑定关系。bizId:{}, mobile:{}", bizId, mobile);
            // Acts only when both leads exist and are different records; when they are the same
            // lead, nothing is changed.
            if (existsLeads != null && !Objects.equals(existsLeads.getId(), newLeads.getId())) {
                // Same primary mobile on two different leads is only logged; processing continues.
                if (Objects.equals(existsLeads.getMobile(), newLeads.getMobile())) {
                    log.warn("发现两条不同的线索，手机号相同！ bizId:{}, mobile:{}, leadsId:{}, leadsId:{}",
                            bizId, mobile, existsLeads.getId(), newLeads.getId());
                }
                // Fills mobile1 only when it is blank, and keeps the old lead's primary mobile, so
                // an existing mobile1 is never overwritten here.
                if (StringUtils.isBlank(existsLeads.getMobile1())) {
                    log.info("把新备注手机号，填充到线索的mobile1字段上。");
                    //线索mobile1字段为空，则填充上新的备注手机号
                    modCrmLeadsMobile(corpId, existsLeads.getNum(), existsLeads.getMobile(), mobile);
                } else {
                    log.warn("线索的mobile1字段已存在，忽略新备注的手机号。");
                }
            }
            return false;
        }
        //存在线索，则直接修改线索
        if (existsLeads != null) {
            log.info("修改线索手机号, bizId:{}, from:{}, to:{}, leadsId:{}", bizId,
                    existsLeads.getMobile(), mobile, existsLeads.getId());
            // Keeps the current mobile1 only when it is set and differs from the new number.
            // Example: lead mobile A, mobile1 B, new B gives mobile B and mobile1 null; new C
            // gives mobile C and mobile1 B. The old primary A is not kept in either case.
            String mobile1 = null;
            if (StringUtils.isNotBlank(existsLeads.getMobile1())
                    && !Objects.equals(mobile, existsLeads.getMobile1())) {
                mobile1 = existsLeads.getMobile1();
            }
            modCrmLeadsMobile(corpId, existsLeads.getNum(), mobile, mobile1);
        } else {
            log.info("线索不存在，即将生产新线索。bizId:{}, mobile:{}", bizId, mobile);
        }

        // Runs after the update above, so the lead passed to addLeads already carries the new
        // mobile when an old lead existed.
        addCrmLeads(bizId, corpId, mobile, name, tagIds, userId, contactId);
        return true;
    }

    /**
     * The channel comes from the customer found by contactId: its channel number is mapped to an
     * id, and when either is missing the system channel for the QY_WEIXIN code is used. Exceptions
     * from addLeads are logged and not rethrown.
     */
    private void addCrmLeads(Long bizId, String corpId, String mobile, String name,
                             List<String> tagIds, Long userId, String contactId) {
        log.info("add crm leads, corpId:{}, mobile:{}, name: {}, tagIds: {}", corpId, mobile, name, tagIds);
        // A separate lookup from the detail used by the callers, done by contact id.
        CustomerDetailResp customerDetail = ccCustomerNumService.getCustomerDetailByType(bizId, contactId);
        Long channelId = null;
        if (customerDetail != null && customerDetail.getChannelId() != null) {
            // 根据渠道编号获取渠道ID
            channelId = channelMapper.getIdByNum(bizId, customerDetail.getChannelId());
        }
        // 获取不到channelId 则设置获取系统默认渠道id
        if (channelId == null) {
            channelId = channelMapper.querySysChannelId(SysChannelEnum.QY_WEIXIN.getCode());
        }

        CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
        crmLeadsReq.setCorpId(corpId);
        crmLeadsReq.setMobile(mobile);
        crmLeadsReq.setName(name);
        crmLeadsReq.setTagIds(tagIds);
        crmLeadsReq.setCreatorId(-1L);
        crmLeadsReq.setSourceType(SourceType.SCRM_SYNC.getValue());
        crmLeadsReq.setChannelId(channelId);
        crmLeadsReq.setAllocUserId(userId);

        try {
            //新增/更新 线索
            crmLeadsService.addLeads(crmLeadsReq);
        } catch (Exception e) {
            log.error("addCrmLeads,crmLeadsReq:{}发生异常", crmLeadsReq, e);
        }
    }

    /**
     * Has no exception handling, so lookup errors reach the caller; caseTwoAddMobile's try catches
     * them.
     */
    public CrmLeadsInfoResp getCrmLeadsInfo(Long bizId, String corpId, String mobile) {
        log.info("get crm leads, bizId:{}, mobile:{}", bizId, mobile);
        CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
        crmLeadsInfoReq.setBizId(bizId);
        crmLeadsInfoReq.setCorpId(corpId);
        crmLeadsInfoReq.setMobile(mobile);
        return crmLeadsService.getLeads(crmLeadsInfoReq);
    }

    /**
     * 修改线索的手机号
     */
    private void modCrmLeadsMobile(String corpId, String leadsNum, String mobile, String mobile1) {
        log.info("mod crm leads mobile, corpId:{}, leadsNum:{}, mobile:{}, mobile1:{}",
                corpId, leadsNum, mobile, mobile1);
        // mobile1 may be null, as makeCrmLeads passes when no secondary number is kept; it is set
        // on the request as given.
        CrmModMobileReq req = new CrmModMobileReq();
        req.setCorpId(corpId);
        req.setLeadsNum(leadsNum);
        req.setMobile(mobile);
        req.setMobile1(mobile1);
        // Errors are logged only, so makeCrmLeads still goes on to addCrmLeads after a failed
        // change.
        try {
            crmLeadsService.modMobiles(req);
        } catch (Exception e) {
            log.error("modCrmLeadsMobile,req:{}发生异常:", req, e);
        }
    }

    /**
     * 发回调信息
     * 例如绑定手机号
     */
    private void sendCallbackToKafka(RemarkMobileSyncDto params, CustomerDetailResp detailResp, String mobile) {
        log.info("base_info_edit_callback, params:{}, detailResp:{}, mobile:{}",
                params, detailResp, mobile);
        // The outer message carries routing data (system, type, business, corp, key); the changed
        // fields travel as a JSON string in data.
        CommonKafkaMsg msg = new CommonKafkaMsg();
        msg.setSys("scrm");
        msg.setType("base_info_edit_callback");
        msg.setBizId(params.getBizId());
        msg.setCorpId(params.getCorpId());
        msg.setKey(idGen.getNum());

        // Resolves the customer's channel number to a display name; getOrDefault yields an empty
        // string when no name is found.
        Map<String, String> channelMap = channelMapper.selectNameByNums(
                params.getBizId(), Lists.newArrayList(detailResp.getChannelId()));
        // Old mobiles come from the detail read before the update, while mobile1 is the new remark
        // number and remarkName comes from the sync parameters.
        ModBaseInfoDto modBaseInfoDto = ModBaseInfoDto.builder()
                .contactId(detailResp.getContactId())
                .unionId(detailResp.getUnionId())
                .oldMobile1(detailResp.getMobile1()).oldMobile2(detailResp.getMobile2())
                .mobile1(mobile)
                .name(detailResp.getName()).remarkName(params.getRemark())
                .gender(detailResp.getGender()).channel(channelMap.getOrDefault(detailResp.getChannelId(), ""))
                .updateTime(new Date())
                .build();
        msg.setData(JacksonUtil.obj2Str(modBaseInfoDto));

        // The send result is not awaited or checked, so a failed publish is not reported to the
        // caller.
        kafkaTemplate.send(topic, JacksonUtil.obj2Str(msg));
    }
}
