/*
 * Serves the visitor side of dynamic forms: opening a shared form and accepting its submission.
 * info resolves a share number to a released form, records an access log, applies open-time tags
 * and returns the form with the access log number as its id. submit must receive that id: it finds
 * the access log, checks any SMS code that getVerificationCode stored in Redis, enforces the
 * one-submission limit and stores the answers. It then passes the submission on to tagging,
 * customer-center events, CRM leads, reminders and follow records. Most of these later steps log
 * and swallow their own errors, so a failure in one of them does not stop the submission.
 */
package com.syrizo.scrm.dynamicform.service.impl;

import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmProductLineService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.event.EventPage;
import cn.mirevo.customer.center.dto.req.event.EventSharer;
import cn.mirevo.customer.center.dto.req.event.EventVisitor;
import cn.mirevo.customer.center.dto.req.follow.FormInfoDto;
import cn.mirevo.customer.center.dto.req.follow.FormSubmitDto;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import cn.mirevo.scrm.page.auth.service.ShortUrlService;
import cn.mirevo.scrm.page.auth.utils.WoauthParseUtil;
import cn.mirevo.wework.sdk.entity.agent.SendMsgResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.common.enums.DynamicFormMoment;
import com.syrizo.scrm.common.enums.DynamicFormStatus;
import com.syrizo.scrm.common.enums.SysChannelEnum;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.ScrmContactService;
import com.syrizo.scrm.common.service.dto.req.ModMobileSyncReq;
import com.syrizo.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.VerifyCodeTries;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicForm;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormRelease;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormShare;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormSubmit;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormTag;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormAccessLogMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormReleaseMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormShareMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormSubmitMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormTagMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormTitleTagMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dynamicform.dto.ClientSubmitDto;
import com.syrizo.scrm.dynamicform.dto.CrmConfigDto;
import com.syrizo.scrm.dynamicform.dto.CrmFieldDto;
import com.syrizo.scrm.dynamicform.dto.DynamicFormDto;
import com.syrizo.scrm.dynamicform.dto.DynamicValueDto;
import com.syrizo.scrm.dynamicform.dto.FormEleDto;
import com.syrizo.scrm.dynamicform.dto.FormInfoReq;
import com.syrizo.scrm.dynamicform.dto.SubmitDataDto;
import com.syrizo.scrm.dynamicform.dto.SubmitSkipDto;
import com.syrizo.scrm.dynamicform.service.FormClientService;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.sms.service.SmsTaskService;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service implementing the client-facing form operations; request data travels only through
 * method arguments and is persisted through the mappers and Redis.
 */
@Service
public class FormClientServiceImpl implements FormClientService {
    private static final Logger log = LoggerFactory.getLogger(FormClientServiceImpl.class);

    @Autowired
    private WoauthParseUtil woauthParseUtil;

    @Autowired
    private IdGen idGen;

    @Resource
    private DynamicFormShareMapper dynamicFormShareMapper;
    @Resource
    private DynamicFormMapper dynamicFormMapper;
    @Resource
    private DynamicFormReleaseMapper dynamicFormReleaseMapper;
    @Resource
    private DynamicFormTagMapper dynamicFormTagMapper;
    @Resource
    private DynamicFormAccessLogMapper dynamicFormAccessLogMapper;
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private DynamicFormSubmitMapper dynamicFormSubmitMapper;
    @Resource
    private FollowRecordMapper followRecordMapper;

    @Autowired
    private ContactOpService contactOpService;
    @Resource
    private ScrmContactService scrmContactService;
    @Autowired
    private RemindService remindService;
    @Autowired
    private BjyPartnerService bjyPartnerService;
    @Autowired
    private CustomerCenterService customerCenterService;
    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private UserMapper userMapper;
    @Resource
    private ChannelMapper channelMapper;
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    private DynamicFormTitleTagMapper dynamicFormTitleTagMapper;
    @Autowired
    private ShortUrlService shortUrlService;
    @Autowired
    private SmsTaskService smsTaskService;
    @Autowired
    private CrmLeadsService crmLeadsService;
    @Autowired
    private CrmProductLineService crmProductLineService;
    @Autowired
    private CcCustomerEventService ccCustomerEventService;
    @Autowired
    private CcCustomerInfoService ccCustomerInfoService;

    /**
     * Manager site base URL, built by putting the protocol property directly in front of the
     * domain property; it prefixes every link in the reminder messages.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String scrmManagerHost;

    /**
     * SMS body for verification codes, formatted with MessageFormat in getVerificationCode; the
     * generated code fills placeholder {1}, and the stated 15-minute validity matches the Redis
     * TTL set after sending.
     */
    private static final String VERIFICATION_MSG_TEMPLATE = "您的验证码{1}，有效时间15分钟，如非本人操作，请忽略本短信。";

    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    /**
     * Prepended to every verification-code key built by getKey.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;
    /**
     * SecureRandom source for the six code digits drawn in getCode, shared by all calls on this
     * singleton service.
     */
    private Random random = new SecureRandom();

    /**
     * Reminder text for the sharer: {0} visitor name, {1} form name, {2} customer-type label, {3}
     * manager host, {4} form number and {5} corp id; the last three build the form render link.
     */
    private static final String FORM_SUBMIT_REMIND_CONTENT = "【动态表单】\n {0}提交了您的表单《{1}》，请及时跟进！\n 客户类型：{2} \n <a href=\"{3}/formRender?id={4}&corpId={5}\">>>查看分享链接</a>";
    /**
     * Suffix appended only for visitors with a contact id; {0} host, {1} share number and {2} corp
     * id form the customer detail link.
     */
    private static final String CUSTOMER_DETAIL_CONTENT = " <a href=\"{0}/smartFormDetail?id={1}&corpId={2}\">>>查看客户详情</a>";

    @Autowired
    private ScrmBizService scrmBizService;

    /**
     * Opens a shared form for a visitor. It reads the OAuth visitor info from the request and
     * resolves the share record by the number in params.id, then the form that share points to. It
     * rejects missing, deleted, unreleased or expired forms with BusinessException. On success it
     * writes an access log, applies open-time tags, pushes the log to the customer center and
     * records a page-visit event. It returns the form's display fields with id set to the access
     * log number, which the client later sends to submit. An unchecked exception after the insert
     * rolls back the access log row.
     */
    @Override
    @Transactional
    public DynamicFormDto info(FormInfoReq params, HttpServletRequest request) {
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单分享id不能为空");
        WoauthUserDto userDto = woauthParseUtil.getWoauthInfo(request);
        log.info("dynamic form client info userDto: {}", userDto);
        DynamicFormShare dynamicFormShare = new DynamicFormShare();
        dynamicFormShare.setNum(params.getId());
        dynamicFormShare = dynamicFormShareMapper.selectOne(dynamicFormShare);
        if (dynamicFormShare == null) {
            log.info("dynamic form share is null...");
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到表单分享记录");
        }
        // Stores the share's business id in the HTTP session under "bizId" before the form checks,
        // so it is set even when the request then fails.
        request.getSession().setAttribute("bizId", dynamicFormShare.getBizId());
        // Read up front; only the first Referer value, if any, is passed on to the visit event.
        Enumeration<String> referer= request.getHeaders("Referer");
        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setBizId(dynamicForm.getBizId());
        dynamicForm.setNum(dynamicFormShare.getDynamicFormNum());
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);
        // isDeleted 1 is treated the same as a missing form.
        if (dynamicForm == null || dynamicForm.getIsDeleted() == 1) {
            log.info("dynamic form is null...");
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到表单记录");
        }

        // Only forms whose status equals the RELEASE value can be opened; every other status fails
        // with a business error.
        if (dynamicForm.getStatus() != DynamicFormStatus.RELEASE.getValue()) {
            log.info("dynamic form status is not release...");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表单状态不是已发布");
        }

        // The release record holds the publishing options that both info and submit read:
        // validity, tagging, submit limit, reminder, follow record and redirect.
        DynamicFormRelease formRelease = dynamicFormReleaseMapper.queryByDynamicFormNum(dynamicForm.getBizId(), dynamicForm.getNum());
        // With validType 1 the deadline applies: once it lies before the current time, the form is
        // rejected with the same message as an unreleased one.
        if (formRelease.getValidType() == 1) {
            if (formRelease.getDeadline().before(new Date())) {
                log.info("dynamic form status is end...");
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表单状态不是已发布");
            }
        }

        // One timestamp serves as both create and update time, so the new row starts with equal
        // values.
        Date curTime = new Date();
        DynamicFormAccessLog accessLog = new DynamicFormAccessLog();
        // A caller-supplied access number is reused as the log's number; otherwise IdGen issues a
        // fresh one. Either way it becomes the id returned to the client.
        if (StringUtils.isNotBlank(params.getAccessNum())) {
            accessLog.setNum(params.getAccessNum());
        } else {
            accessLog.setNum(idGen.getNum());
        }
        accessLog.setBizId(dynamicForm.getBizId());
        accessLog.setCorpId(dynamicForm.getCorpId());
        accessLog.setDynamicFormNum(dynamicForm.getNum());
        accessLog.setDynamicFormShareNum(dynamicFormShare.getNum());
        accessLog.setOpenId(userDto.getOpenId());
        accessLog.setContactId(userDto.getExternalUserId());
        accessLog.setCookie(userDto.getCookie());
        accessLog.setUniqId(userDto.getUniqId());
        accessLog.setNickname(userDto.getName());
        accessLog.setAvatar(userDto.getAvatar());
        accessLog.setIp(userDto.getIp());
        // City is resolved from the IP in the OAuth info through the partner service.
        accessLog.setCity(bjyPartnerService.getCityByIp(userDto.getIp()));
        // Submit flag starts at 0; submit sets it to 1 when this log is submitted.
        accessLog.setSubmit(0);
        accessLog.setCreateTime(curTime);
        accessLog.setUpdateTime(curTime);
        // Tags configured for the OPEN_FORM moment go onto the visitor's contact; the comma-joined
        // ids, or an empty string when nothing was applied, are kept on the log.
        String tagIds = attachTag(formRelease, dynamicFormShare, userDto.getExternalUserId(),
                DynamicFormMoment.OPEN_FORM.getValue());
        accessLog.setAccessTagIds(tagIds);
        // Inserted before the customer-center push and the visit event; both read from this log
        // object, and the event needs its customer number and access number.
        dynamicFormAccessLogMapper.insertSelective(accessLog);
        customerCenterService.pushFormAccessLog(accessLog);
        // the Referer header may be absent
        String refererValue = referer.hasMoreElements() ? referer.nextElement() : null;
        // params.id, the share number, serves as the short number for the page URLs;
        // writeVisitPageEvent skips itself when the log has no customer number at this point.
        writeVisitPageEvent(accessLog.getCustomerNum(), accessLog.getNum(), dynamicForm, params.getId(), userDto,refererValue,dynamicFormShare);
        // Only display fields are copied; id is the access log number, not the form or share
        // number.
        DynamicFormDto result = new DynamicFormDto();
        result.setBizId(accessLog.getBizId());
        result.setId(accessLog.getNum());
        result.setName(dynamicForm.getName());
        result.setFormAvatarSwitch(dynamicForm.getFormAvatarSwitch());
        result.setFormAvatar(dynamicForm.getFormAvatar());
        result.setFormDescSwitch(dynamicForm.getFormDescSwitch());
        result.setFormDesc(dynamicForm.getFormDesc());
        result.setFormSubmitSwitch(dynamicForm.getFormSubmitSwitch());
        result.setFormSubmit(dynamicForm.getFormSubmit());
        result.setForm(dynamicForm.getForm());
        return result;
    }

    /**
     * Records a customer-center page-visit event for this access and returns quietly unless both a
     * customer number and an access number are present. The page carries the form name plus the
     * original and short URLs resolved from the share number, and the module marks a dynamic form.
     * The sharer is named after the share's wework user when one exists, otherwise after the
     * platform user behind the share's userId. The visitor is built from the OAuth info and the
     * referer.
     */
    private void writeVisitPageEvent(String customerNum, String accessNum,
            DynamicForm form, String shortNum,
            WoauthUserDto woauthInfo,
            String referer, DynamicFormShare formShare) {
        if (StringUtils.isBlank(customerNum) || StringUtils.isBlank(accessNum)) {
            log.info("form write event customerNum or accessNum is empty, {}, {}",
                    customerNum, accessNum);
            return;
        }
        EventPage eventPage = new EventPage();
        eventPage.setTitle(form.getName());
        eventPage.setUrl(shortUrlService.getOriginUrl(shortNum));
        String shortUrl = shortUrlService.getShortUlr(shortNum);
        eventPage.setShortUrl(shortUrl);

        EventModule module = new EventModule();
        module.setType(ModuleType.DYNAMIC_FORM.getCode());
        module.setName(form.getName());
        module.setNum(form.getNum());
        
        EventSharer sharer = new EventSharer();
        WeworkUser weworkUser = null;
        // A blank wework user number skips the lookup, leaving weworkUser null and sending the
        // name to the fallback below.
        if (StringUtils.isNotBlank(formShare.getWeworkUserNum())) {
            weworkUser = weworkUserMapper.queryWeworkUserByNum(formShare.getWeworkUserNum());
        }
        if (weworkUser != null) {
            sharer.setName(weworkUser.getName());
            sharer.setWeworkUserId(weworkUser.getWeworkUserId());
        }
        // The fallback also covers a wework user that was found but has a blank name.
        if (StringUtils.isBlank(sharer.getName())) {
            User user = userMapper.selectByPrimaryKey(formShare.getUserId());
            sharer.setName(user.getName());
        }
        // userId and weworkUserNum come from the share whichever source supplied the name.
        sharer.setUserId(formShare.getUserId());
        sharer.setWeworkUserNum(formShare.getWeworkUserNum());

        EventVisitor visitor = woauthParseUtil.buildVisitor(woauthInfo,referer);
        // write to customer center
        customerCenterService.saveVisitPage(form.getBizId(), customerNum, accessNum,
                eventPage, module, sharer, visitor);
    }

    /**
     * Adds the tags configured for one moment (open or submit, given by type) to the contact,
     * through every wework user related to it in the corp. Returns the tag ids joined by commas:
     * tags t1 and t2 give "t1,t2". It returns "" when attaching is off, no tags are configured,
     * the contact id is blank or the contact has no wework relations. A failed modifyTag call is
     * logged and does not change the returned string.
     */
    private String attachTag(DynamicFormRelease formRelease, DynamicFormShare dynamicFormShare, String contactId, Integer type) {
        String tagIds = "";
        // attachTag 0 switches tagging off for this release.
        if (formRelease.getAttachTag() == 0) {
            return tagIds;
        }
        List<DynamicFormTag> list = dynamicFormTagMapper.queryTagList(formRelease.getBizId(), formRelease.getDynamicFormNum(), type);
        if (CollectionUtils.isNotEmpty(list)) {
            // Tag ids keep the mapper's order; duplicates are not removed.
            List<String> addTagIds = list.stream().map(it -> it.getTagId()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(addTagIds)) {
                log.info("attachTag addTagIds is empty");
                return tagIds;
            }
            String weworkUserNum = dynamicFormShare.getWeworkUserNum();
            // Visitors without an external contact id cannot be tagged; weworkUserNum is only
            // logged here.
            if (StringUtils.isBlank(contactId)) {
               log.info("dynamic form weworkUserNum or contactId is empty weworkUserNum: {}, contactId: {}", weworkUserNum, contactId);
               return tagIds;
            }
            List<WeworkContactRelation> relationList = weworkContactRelationMapper.queryListByContactId(formRelease.getCorpId(), contactId);
            if (CollectionUtils.isEmpty(relationList)) {
                log.info("contactId not find weworkUsers");
                return tagIds;
            }
            // One modifyTag call per wework user related to the contact, each with the same tag
            // list.
            for (WeworkContactRelation relation : relationList) {
                ModifyTagDto modifyTagDto = new ModifyTagDto();
                modifyTagDto.setBizId(formRelease.getBizId());
                modifyTagDto.setCorpId(formRelease.getCorpId());
                modifyTagDto.setAddTagIds(addTagIds);
                modifyTagDto.setWeworkUserId(relation.getWeworkUserId());
                modifyTagDto.setContactId(contactId);
                try {
                    contactOpService.modifyTag(modifyTagDto);
                } catch (Exception e) {
                    log.error("dynamic form attach tag error: ", e);
                }
            }
            // Joined after the loop, so the ids are recorded even when some calls failed.
            tagIds = Joiner.on(",").join(addTagIds);
        }
        return tagIds;
    }

    /**
     * Accepts a form submission for an access log created by info; params.id is that access log
     * number. The code check runs before the one-submission limit, the tagging and the access log
     * update. The log is marked submitted and the answers are stored before the customer-center,
     * CRM, reminder and follow steps. Returns the release's redirect settings. Steps inside try
     * blocks, and those that catch internally, only log failures; an unchecked exception from the
     * other steps propagates and rolls back this transaction's database writes.
     */
    @Override
    @Transactional
    public SubmitSkipDto submit(ClientSubmitDto params) {
        log.info("dynamic form client submit params: {}", params);
        params.validate();
        DynamicFormAccessLog accessLog = new DynamicFormAccessLog();
        accessLog.setNum(params.getId());
        // Finds the log written by info; an unknown id is rejected.
        accessLog = dynamicFormAccessLogMapper.selectOne(accessLog);
        if (accessLog == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "找不到表单访问记录");
        }
        String dynamicFormNum = accessLog.getDynamicFormNum();
        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setNum(dynamicFormNum);
        // The form is looked up by number only.
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);
        List<FormEleDto> formEleDtos = Lists.newArrayList();
        // If the form struct fails to parse, formEleDtos stays empty and the submission goes on.
        // validateCode then treats a code as not required, and writeMobileCustomerCenter finds no
        // sync flags.
        try {
            formEleDtos = JacksonUtil.str2List(dynamicForm.getFormStruct(), FormEleDto.class);
        } catch (IOException e) {
            log.error("form struct json  parse error: , submit params:{}", e, params);
        }
        // Throws before anything is written when the code or the mobile pairing fails.
        validateCode(accessLog.getBizId(), formEleDtos, params.getSubmitList());

        DynamicFormRelease formRelease = new DynamicFormRelease();
        formRelease.setBizId(accessLog.getBizId());
        formRelease.setDynamicFormNum(dynamicFormNum);
        // Looked up by business id and form number; its flags drive the limit, tagging, reminder,
        // follow record and redirect below.
        formRelease = dynamicFormReleaseMapper.selectOne(formRelease);
        //判断是否需要用户只能提交一次
        if (formRelease.getSubmitLimit() == 1) {
            // With submitLimit 1, the access log mapper counts submissions keyed by business id,
            // form number and the visitor's uniqId, and any positive count rejects the request.
            int submitCount = dynamicFormAccessLogMapper.queryCustomerOfSubmitLogCount(accessLog.getBizId(), dynamicFormNum, accessLog.getUniqId());
            if (submitCount > 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表单只能提交一次请不要重复提交");
            }
        }
        //添加标签
        DynamicFormShare formShare = new DynamicFormShare();
        formShare.setNum(accessLog.getDynamicFormShareNum());
        formShare = dynamicFormShareMapper.selectOne(formShare);
        // Submit-moment tags take the same path as open-time tags; the returned ids are stored on
        // the log below.
        String tagIds = attachTag(formRelease, formShare, accessLog.getContactId(),
                DynamicFormMoment.SUBMIT_FORM.getValue());
        //表单上标题上的标签被加到客户身上
        addTitleTagAndAttachTag(formRelease.getBizId(), formRelease.getCorpId(), dynamicFormNum, formShare.getWeworkUserNum(), accessLog.getContactId(), params.getSubmitList());

        //更新标签
        accessLog.setSubmit(1);
        accessLog.setSubmitTagIds(tagIds);
        accessLog.setUpdateTime(new Date());
        // Writes the submitted state back before the answer rows are stored.
        dynamicFormAccessLogMapper.updateByPrimaryKeySelective(accessLog);
        //写表单提交数据
        writeSubmit(accessLog, params.getSubmitList());

        // The dynamic-form system channel id becomes the default channel for both the
        // customer-center lead and addCrmCustomer.
        Long channelId = channelMapper.querySysChannelId(SysChannelEnum.DYNAMIC_FORM.getCode());

        // Customer-center writes are isolated: any exception is logged and the submission carries
        // on.
        try {
            writeMobileCustomerCenter(accessLog, params.getSubmitList(),
                    formEleDtos, dynamicForm.getUseCrm(), channelId, formShare.getUserId(), dynamicForm);
        } catch (Exception e) {
            log.error("submit mobile write customer center error: ", e);
        }
        // 表单同步到CRM
        try {
            // A null switch counts as on here; addCrmCustomer then applies its own check.
            if (dynamicForm.getLeadsSyncSwitch() == null || dynamicForm.getLeadsSyncSwitch() == 1) {
                addCrmCustomer(dynamicForm, accessLog, params.getSubmitList(), channelId, formShare.getUserId());
            }
        } catch (Exception e) {
            log.error("add crm customer error: , submit params:{}", params, e);
        }
        // sendRemind 1 notifies the sharer's wework user.
        if (formRelease.getSendRemind() == 1) {
            sendRemind(accessLog, formShare.getWeworkUserNum(), dynamicForm.getName());
        }
        // writeFollow 1 adds a follow record; unlike the CRM and customer-center steps above, this
        // call has no try block around it.
        if (formRelease.getWriteFollow() == 1) {
            //写跟进记录
            writeFollow(accessLog, formShare.getWeworkUserNum(), dynamicForm.getName(), params.getSubmitList());
        }
        // Updates the page-visit event from info with the answers, keyed by the access log number.
        saveVisitPageSubmit(accessLog, accessLog.getNum(), params.getSubmitList());

        // Echoes the access log id and the release's redirect settings (skip, type, URL,
        // description) to the client.
        SubmitSkipDto result = new SubmitSkipDto();
        result.setId(params.getId());
        result.setSkip(formRelease.getSkip());
        result.setSkipType(formRelease.getSkipType());
        result.setSkipUrl(formRelease.getSkipUrl());
        result.setSkipDesc(formRelease.getSkipDesc());
        return result;
    }

    /**如果表单中存在下拉框等标签之类的会将其中的值 在此查询对应的映射标签id然后打标签到客户身上*/
    private void addTitleTagAndAttachTag(Long bizId, String corpId, String dynamicNum, String weworkUserNum,
            String contactId, List<SubmitDataDto> submitList) {
        // Each entry value is parsed as a DynamicValueDto, and its val is split on commas into
        // titles. The title-tag mapper then returns the tag ids linked to that key and those
        // titles for this form; for example val "A,B" under a key looks up titles A and B. All ids
        // found are then added to the contact through each related wework user.
        log.info("addTitleTagAndAttachTag dynamicNum: {}, contactId: {}, submitList: {}",
                dynamicNum, contactId, submitList);
        // Unlike attachTag, this also needs the share's wework user number, and it skips an empty
        // submission.
        if (StringUtils.isBlank(weworkUserNum) || StringUtils.isBlank(contactId) || CollectionUtils.isEmpty(submitList)) {
            log.info("addTitleTagAndAttachTag weworkUserNum or contactId is empty weworkUserNum: {}, contactId: {}, submitList: {}",
                    weworkUserNum, contactId, submitList);
            return;
        }
        List<String> tagIds = Lists.newArrayList();
        for (SubmitDataDto dataDto : submitList) {
            String key = dataDto.getKey();
            String value = dataDto.getValue();
            DynamicValueDto dto = null;
            try {
                // A value that fails to parse is logged and adds no titles for that entry.
                dto = JSON.parseObject(value, DynamicValueDto.class);
            } catch (Exception e) {
                log.error("addTitleTagAndAttachTag e", e);
            }

            List<String> titles = Lists.newArrayList();
            if (dto != null) {
                String titleValue = dto.getVal();
                if (StringUtils.isNotBlank(titleValue)) {
                    // The split does not trim: "A, B" yields "A" and " B".
                    if (titleValue.contains(",")) {
                        String[] titleList = titleValue.split(",");
                        titles.addAll(Arrays.asList(titleList));
                    } else {
                        titles.add(titleValue);
                    }
                }
            } else {
                log.info("addTitleTagAndAttachTag dto is null");
            }
            log.info("addTitleTagAndAttachTag get key : {}, titles: {}", key, titles);
            /*根据不同的类型去查询最新的数据*/
            List<String> tags = dynamicFormTitleTagMapper.queryTagsByTypeAndValues(bizId, dynamicNum, key, titles);
            if (CollectionUtils.isNotEmpty(tags)) {
                // Ids accumulate across entries; duplicates are not removed.
                tagIds.addAll(tags);
            }
        }
        log.info("addTitleTagAndAttachTag get tagIds: {}",tagIds);
        // With no matching tags there is no relation lookup and no tag call.
        if(CollectionUtils.isEmpty(tagIds)){
            log.info("addTitleTagAndAttachTag tagIds is empty");
            return;
        }
        List<WeworkContactRelation> relationList = weworkContactRelationMapper.queryListByContactId(corpId, contactId);
        if (CollectionUtils.isEmpty(relationList)) {
            log.info("contactId not find weworkUsers");
            return;
        }
        //执行修标签
        for (WeworkContactRelation relation : relationList) {
            ModifyTagDto modifyTagDto = new ModifyTagDto();
            modifyTagDto.setBizId(bizId);
            modifyTagDto.setCorpId(corpId);
            // Each call gets its own copy of the id list.
            modifyTagDto.setAddTagIds(new ArrayList<>(tagIds));
            modifyTagDto.setWeworkUserId(relation.getWeworkUserId());
            modifyTagDto.setContactId(contactId);
            // A failed call for one wework user is logged, and the loop goes on with the next.
            try {
                contactOpService.modifyTag(modifyTagDto);
            } catch (Exception e) {
                log.error("dynamic form attach tag error: ", e);
            }
        }
    }

    /**
     * Sends the submission to CRM as a lead. It stops without error when the sync switch is not 1,
     * the business has no CRM, no field mapping exists, no product line resolves or no mobile is
     * known. Fields come from the form's CRM field list, or from the form struct when that list is
     * empty, and blank mobile, name, wechat and gender are filled from standard keys. The
     * customer's channel in the customer center may replace the form channel. The lead number, or
     * "-1" for an existing customer, is saved as the access log's crmAlloc.
     */
    private void addCrmCustomer(DynamicForm form, DynamicFormAccessLog accessLog, List<SubmitDataDto> submitList,
            Long channelId, Long shareUserId) {
        // Only a switch value of exactly 1 continues; null returns here.
        if (form.getLeadsSyncSwitch() == null || form.getLeadsSyncSwitch().intValue() != 1) {
            log.warn("leads sync switch is close");
            return;
        }

        boolean isOpenCrm = scrmBizService.isOpenCrm(form.getBizId());
        if (!isOpenCrm) {
            log.info("not open crm, bizId: {}", form.getBizId());
            return;
        }

        // 获取 crm 映射字段
        List<CrmFieldDto> crmFieldList = null;
        List<FormEleDto> formEleDtoList = null;
        try {
            if (StringUtils.isNotBlank(form.getCrmFieldList())) {
                crmFieldList = JacksonUtil.str2List(form.getCrmFieldList(), CrmFieldDto.class);
            }
        } catch (Exception e) {
            log.error("crm field json parse error: ", e);
        }
        // The form struct is parsed only when the CRM field list is missing or empty, so
        // buildLeadsParams gets a non-empty crmFieldList or, failing that, a non-empty
        // formEleDtoList.
        if (crmFieldList == null || crmFieldList.isEmpty()) {
            log.info("crmFieldList is empty");
            try {
                formEleDtoList = JacksonUtil.str2List(form.getFormStruct(), FormEleDto.class);
            } catch (Exception e) {
                log.error("form struct json parse error: ", e);
            }
            if (formEleDtoList == null || formEleDtoList.isEmpty()) {
                log.info("formEleDtoList is empty");
                return;
            }
        }
        log.info("crmFieldList:{}, formEleDtoList: {}", crmFieldList, formEleDtoList);

        // 获取 crm 商品线
        String productLineNum;
        // Without a CRM config the product line number comes from validateProductLineNum called
        // with null; with a config, its crmProductLine is required.
        if (StringUtils.isBlank(form.getCrmConfig())) {
            productLineNum = crmProductLineService.validateProductLineNum(accessLog.getBizId(), null);
        } else {
            CrmConfigDto crmConfigDto = null;
            try {
                crmConfigDto = JacksonUtil.str2Obj(form.getCrmConfig(), CrmConfigDto.class);
            } catch (Exception e) {
                log.error("crmConfigDto json parse error: {}", crmConfigDto, e);
            }
            if (crmConfigDto == null || StringUtils.isBlank(crmConfigDto.getCrmProductLine())) {
                log.info("crmConfigDto is null or productLine is null");
                return;
            }
            productLineNum = crmConfigDto.getCrmProductLine();
        }
        // The number is turned into an id; an unknown number yields no id and stops the sync.
        CrmProductLineResp productLineResp = crmProductLineService.getByNum(accessLog.getBizId(), productLineNum);
        Long productLineId = null;
        if (productLineResp != null) {
            productLineId = productLineResp.getId();
        }
        if (productLineId == null) {
            log.info("productLineId is null");
            return;
        }

        // 构建线索实体
        CrmLeadsReq crmLeadsReq = buildLeadsParams(crmFieldList, formEleDtoList, submitList);
        log.info("buildLeadsParams crmLeadsReq: {}", crmLeadsReq);

        // Collectors.toMap throws IllegalStateException on a duplicate key, which escapes to the
        // catch around this call in submit.
        Map<String, SubmitDataDto> submitDataDtoMap =
                submitList.stream().collect(Collectors.toMap(SubmitDataDto::getKey, Function.identity()));
        // 特殊处理字段
        if (submitDataDtoMap.containsKey("mobile") || submitDataDtoMap.containsKey("verificationCode")) {
            // 手机号，名称，微信号，性别。为方便同步线索，所以对这些字段特殊处理
            if (StringUtils.isBlank(crmLeadsReq.getMobile())) {
                // The mobile key wins; verificationCode is used when there is no mobile entry, and
                // the enclosing test guarantees one of the two is present.
                SubmitDataDto dataDto = submitDataDtoMap.get("mobile");
                if (dataDto == null) {
                    dataDto = submitDataDtoMap.get("verificationCode");
                }
                crmLeadsReq.setMobile(JSONObject.parseObject(dataDto.getValue()).getString("val"));
            }
            if (StringUtils.isBlank(crmLeadsReq.getName())) {
                SubmitDataDto dataDto = submitDataDtoMap.get("name");
                if (dataDto != null) {
                    crmLeadsReq.setName(JSONObject.parseObject(dataDto.getValue()).getString("val"));
                }
            }
            if (StringUtils.isBlank(crmLeadsReq.getWechat())) {
                SubmitDataDto dataDto = submitDataDtoMap.get("wechat");
                if (dataDto != null) {
                    crmLeadsReq.setWechat(JSONObject.parseObject(dataDto.getValue()).getString("val"));
                }
            }
            // Set only when a sex entry exists: the male literal gives 1, any other value 2.
            if (crmLeadsReq.getGender() == null) {
                SubmitDataDto dataDto = submitDataDtoMap.get("sex");
                if (dataDto != null) {
                    String sex = JSONObject.parseObject(dataDto.getValue()).getString("val");
                    crmLeadsReq.setGender("男".equals(sex) ? 1 : 2);
                }
            }
        }

        // These fixed values override anything buildLeadsParams wrote: corp, creator -1, source
        // type, product line, channel, and allocation to the sharer's user id.
        crmLeadsReq.setCorpId(form.getCorpId());
        crmLeadsReq.setCreatorId(-1L);
        crmLeadsReq.setSourceType(SourceType.DYNAMIC_FORM_SYNC.getValue());
        crmLeadsReq.setProductLineId(productLineId);
        crmLeadsReq.setChannelId(channelId);
        crmLeadsReq.setAllocUserId(shareUserId);

        log.info("crmLeadsReq info: {}", crmLeadsReq);
        // 同步公海
        if (StringUtils.isBlank(crmLeadsReq.getMobile())) {
            log.warn("crm mobile is empty");
            return;
        }
        try {
            // Looks up the customer by mobile. When the customer center holds a channel number for
            // that customer, the matching local channel id replaces the form channel; a lookup
            // failure keeps the form channel.
            String customerNum = ccCustomerNumService.getCustomerNumByMobile(accessLog.getBizId(), crmLeadsReq.getMobile());
            CustomerDetailResp detail = ccCustomerDetailService.queryCustomerDetail(accessLog.getBizId(), customerNum);
            if (detail != null && detail.getChannelId() != null) {
                Long centerChannelId = channelMapper.getIdByNum(accessLog.getBizId(), detail.getChannelId());
                if (centerChannelId != null) {
                    crmLeadsReq.setChannelId(centerChannelId);
                }
            }
        } catch (Exception e) {
            log.error("get mobile customer channelId error: ", e);
        }
        try {
            crmLeadsReq.setCoverFieldValue(form.getFieldUpdateSwitch());
            CrmLeadsInfoResp crmLeadsInfoResp = crmLeadsService.addLeads(crmLeadsReq);
            if (crmLeadsInfoResp != null) {
                // A returned lead number is saved to crmAlloc right away, inside submit's
                // transaction.
                String leadsLibNum = crmLeadsInfoResp.getNum();
                if (StringUtils.isNotBlank(leadsLibNum)) {
                    accessLog.setCrmAlloc(leadsLibNum);
                    dynamicFormAccessLogMapper.updateByPrimaryKeySelective(accessLog);
                }
            }
        } catch (Exception e) {
            // An exception whose message equals the existing-customer text sets crmAlloc to "-1";
            // every failure is then logged, not rethrown.
            if (e.getMessage().equals("该客户已存在")) {
                accessLog.setCrmAlloc("-1");
                dynamicFormAccessLogMapper.updateByPrimaryKeySelective(accessLog);
            }
            log.error("add leads error: ", e);
        }
    }

    /**
     * Builds a CrmLeadsReq by reflection. Each mapped key is matched to a field of CrmLeadsReq
     * with the same name, and the submitted val is written to it, converted for String, Integer
     * and Long fields; other field types are left unset. For example, an entry with key "name" and
     * value {"val":"x"} sets a declared name field to "x". It uses crmFieldList when that has
     * entries, otherwise formEleDtoList, which must then be non-null.
     */
    private CrmLeadsReq buildLeadsParams(List<CrmFieldDto> crmFieldList, List<FormEleDto> formEleDtoList,
            List<SubmitDataDto> submitList) {
        Map<String, SubmitDataDto> submitDataMap = submitList.stream()
                .collect(Collectors.toMap(SubmitDataDto::getKey, Function.identity()));
        CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
        // getDeclaredFields covers only fields declared in CrmLeadsReq itself, not inherited ones.
        Field[] fields = CrmLeadsReq.class.getDeclaredFields();
        Map<String, Field> fieldMap = new HashMap<>();
        for (Field field : fields) {
            fieldMap.put(field.getName(), field);
        }

        if (CollectionUtils.isNotEmpty(crmFieldList)) {
            for (CrmFieldDto crmFieldDto : crmFieldList) {
                // A non-blank fieldName replaces key both for finding the submitted entry and for
                // picking the target field.
                String fieldName = null;
                if (StringUtils.isNotBlank(crmFieldDto.getFieldName())) {
                    fieldName = crmFieldDto.getFieldName();
                } else {
                    fieldName = crmFieldDto.getKey();
                }
                SubmitDataDto dto = submitDataMap.get(fieldName);
                if (dto == null) {
                    continue;
                }
                String val = JSONObject.parseObject(dto.getValue()).getString("val");
                // For area_id, the value's areaId property is used instead of val and is set
                // through setAreaId; the same string then goes to the reflective step.
                if (fieldName.equals("area_id")) {
                    val = JSONObject.parseObject(dto.getValue()).getString("areaId");
                    crmLeadsReq.setAreaId(val);
                }
                Field field = fieldMap.get(fieldName);
                if (field != null) {
                    boolean reset = false;
                    try {
                        // Accessibility is switched on only when needed and is restored in
                        // finally.
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                            reset = true;
                        }
                        if (field.getType() == String.class) {
                            field.set(crmLeadsReq, val);
                        } else if(field.getType() == Integer.class){
                            // A non-numeric or null val throws NumberFormatException, which is
                            // logged and leaves the field unset.
                            field.set(crmLeadsReq, Integer.parseInt(val));
                        } else if(field.getType() == Long.class){
                            field.set(crmLeadsReq, Long.parseLong(val));
                        }
                    } catch (Exception e) {
                        log.error("crmLeadsReq set field error: ", e);
                    } finally {
                        if (reset) {
                            field.setAccessible(false);
                        }
                    }
                }
            }
        }
        else {
            // Walks the form struct; entries with no submitted value or no same-named field are
            // skipped.
            for (FormEleDto formEleDto : formEleDtoList) {
                String fieldName = formEleDto.getKey();
                SubmitDataDto dto = submitDataMap.get(fieldName);
                if (dto == null || fieldMap.get(fieldName) == null) {
                    continue;
                }
                String val = JSONObject.parseObject(dto.getValue()).getString("val");
                if (fieldName.equals("area_id")) {
                    val = JSONObject.parseObject(dto.getValue()).getString("areaId");
                    crmLeadsReq.setAreaId(val);
                }
                Field field = fieldMap.get(fieldName);
                boolean reset = false;
                try {
                    // Here accessibility is always set, then cleared in finally.
                    field.setAccessible(true);
                    reset = true;
                    if (field.getType() == String.class) {
                        field.set(crmLeadsReq, val);
                    } else if(field.getType() == Integer.class){
                        field.set(crmLeadsReq, Integer.parseInt(val));
                    } else if(field.getType() == Long.class){
                        field.set(crmLeadsReq, Long.parseLong(val));
                    }
                } catch (Exception e) {
                    log.error("crmLeadsReq set field error: ", e);
                } finally {
                    if (reset) {
                        field.setAccessible(false);
                    }
                }
            }
        }
        return crmLeadsReq;
    }

    /**
     * Sends a six-digit SMS code for this business and mobile and stores it in Redis for 15
     * minutes. A request is refused while a key for the pair still exists. The SMS goes out before
     * the key is written, so a send that throws leaves nothing stored. Returns false after a send.
     */
    @Override
    public boolean getVerificationCode(Long bizId, String mobile) {
        log.info("get verification code bizId: {}, mobile: {}", bizId, mobile);
        if (redisTemplate.hasKey(getKey(bizId, mobile))){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "验证码已发送请稍后重试");
        }
        // The business record supplies the corp id and name for the SMS request.
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        if (businessCustomer == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到对应的商户");
        }
        String corpId = businessCustomer.getCorpId();
        String name = businessCustomer.getName();
        //发送
        String verificationCode = getCode();
        String content = MessageFormat.format(VERIFICATION_MSG_TEMPLATE, name, verificationCode);
        ScrmSendSmsReqDto smsReqDto = new ScrmSendSmsReqDto();
        smsReqDto.setBizId(bizId);
        smsReqDto.setCorpId(corpId);
        smsReqDto.setMobile(mobile);
        smsReqDto.setUserId(-1L);
        smsReqDto.setContent(content);
        smsTaskService.sendNoticeSms(smsReqDto);
        redisTemplate.opsForValue().set(getKey(bizId, mobile), verificationCode,15, TimeUnit.MINUTES);
        // The try counter for this key is reset through VerifyCodeTries with every new code.
        VerifyCodeTries.reset(redisTemplate, getKey(bizId, mobile));
        return false;
    }

    /**
     * Checks the SMS code in a submission. The verificationCode entry supplies the mobile (val)
     * and the code (code); mobile entries are collected apart. When the form struct has a
     * verificationCode element, every non-blank mobile entry must equal the verified mobile: a
     * code for 139... with a mobile field of 138... fails. If either mobile or code is present,
     * both are required and the Redis value must exist and match. A mismatch is counted through
     * VerifyCodeTries; a match drops the key.
     */
    private void validateCode(Long bizId, List<FormEleDto> formEleDtos, List<SubmitDataDto> submitList){
        boolean codeRequired = CollectionUtils.isNotEmpty(formEleDtos) && formEleDtos.stream()
                .anyMatch(ele -> "verificationCode".equals(ele.getKey()));
        String mobile = null;
        String verificationCode = null;
        List<String> otherMobiles = new ArrayList<>();
        for(SubmitDataDto submitDataDto:submitList){
            if(submitDataDto.getKey().equals("verificationCode")){
                mobile = JSONObject.parseObject(submitDataDto.getValue()).getString("val");
                verificationCode = JSONObject.parseObject(submitDataDto.getValue()).getString("code");
            } else if (submitDataDto.getKey().equals("mobile")) {
                otherMobiles.add(JSONObject.parseObject(submitDataDto.getValue()).getString("val"));
            }
        }
        if (codeRequired) {
            for (String otherMobile : otherMobiles) {
                if (StringUtils.isNotBlank(otherMobile) && !otherMobile.equals(mobile)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"验证码错误");
                }
            }
        }
        // This Redis check runs whenever a verificationCode entry supplies a mobile or a code,
        // whether or not the form struct requires one.
        if(StringUtils.isNotEmpty(mobile) || StringUtils.isNotEmpty(verificationCode)){
            if(StringUtils.isAnyEmpty(mobile,verificationCode)){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"验证码错误");
            }
            // Same key as in getVerificationCode, so the mobile must be the one the code was sent
            // to.
            String redisValue =  redisTemplate.opsForValue().get(getKey(bizId,mobile));
            if(StringUtils.isBlank(redisValue)){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"验证码过期");
            }
            if(!verificationCode.equals(redisValue)){
                VerifyCodeTries.wrong(redisTemplate, getKey(bizId,mobile), 15);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"验证码错误");
            }
            // A code that passed is used once
            VerifyCodeTries.drop(redisTemplate, getKey(bizId,mobile));
        }
    }

    /**
     * Draws six random digits; a 0 drawn first becomes 1, so the result is always between 100000
     * and 999999. Draws 0,5,2,9,0,3 give "152903". A first digit of 1 is twice as likely as any
     * other.
     */
    private String getCode(){
        // 定义验证码的字符表
        int[] digit = {0,1,2,3,4,5,6,7,8,9};
        // 生成结果封装StringBuilder
        StringBuilder stringBuilder = new StringBuilder();
        // 随机验证码
        for(int i = 0; i < 6; i++){
            int j = random.nextInt(10);
            if(i == 0 && j == 0){
                j = 1;
            }
            stringBuilder.append(digit[j]);
        }
        return stringBuilder.toString();
    }

    /**
     * One key per business and mobile: prefix "scrm", bizId 12 and mobile "13800000000" give
     * "scrm:12:formVerificationCode:13800000000". The ':' char joins as text because the left
     * operand is already a String.
     */
    private String getKey(Long bizId, String mobile){
        return redisKeyPrefix+':'+bizId+":formVerificationCode:"+mobile;
    }

    /**
     * Updates the customer's page-visit event with the submitted key/value pairs, as a VISIT_PAGE
     * event from source "scrm". The event time is the access log's update time, which submit has
     * just set. The customer number may be blank, and a failing service call is only logged.
     */
    private void saveVisitPageSubmit(DynamicFormAccessLog accessLog, String accessNum, List<SubmitDataDto> submitList) {
        String customerNum = accessLog.getCustomerNum();

        CustomerEventReq eventReq = new CustomerEventReq();
        eventReq.setEventType(EventType.VISIT_PAGE.getCode());
        eventReq.setEventTime(accessLog.getUpdateTime());
        eventReq.setBizId(accessLog.getBizId());
        eventReq.setSource("scrm");
        eventReq.setCustomerNum(customerNum);
        EventData eventData = new EventData();
        eventData.setAccessNum(accessNum);
        List<FormSubmitDto> submitResult = Lists.newArrayList();
        for (SubmitDataDto submitDataDto : submitList) {
            FormSubmitDto submitDto = new FormSubmitDto();
            submitDto.setKey(submitDataDto.getKey());
            submitDto.setValue(submitDataDto.getValue());
            submitResult.add(submitDto);
        }
        eventData.setSubmitList(submitResult);
        eventReq.setEventData(eventData);
        log.info("form submit event write: {}", eventReq);

        try {
            ccCustomerEventService.updateVisitPage(eventReq);
        } catch (Exception e) {
            log.error("save visit page submit: ", e);
        }
    }

    /**
     * Stores one DynamicFormSubmit row per entry in a single batch insert. Each row has its own
     * IdGen number and all share one creation time, linked to the form and the access log. There
     * is no try block, so a failure propagates to submit.
     */
    private void writeSubmit(DynamicFormAccessLog accessLog, List<SubmitDataDto> submitList) {
        List<DynamicFormSubmit> submits = Lists.newArrayList();
        Date curTime = new Date();
        for (SubmitDataDto dto : submitList) {
            DynamicFormSubmit formSubmit = new DynamicFormSubmit();
            formSubmit.setNum(idGen.getNum());
            formSubmit.setBizId(accessLog.getBizId());
            formSubmit.setCorpId(accessLog.getCorpId());
            formSubmit.setDynamicFormNum(accessLog.getDynamicFormNum());
            formSubmit.setDynamicFormAccessLogNum(accessLog.getNum());
            formSubmit.setFormKey(dto.getKey());
            formSubmit.setFormValue(dto.getValue());
            formSubmit.setCreateTime(curTime);
            submits.add(formSubmit);
        }
        dynamicFormSubmitMapper.batchInsert(submits);
    }

    /**
     * Notifies the sharer's wework user of the submission; the share's wework user number must
     * resolve to a wework user id. Visitors with a contact id get the enterprise-customer label
     * and the detail link appended. Others get the non-enterprise label, are named by nickname or
     * the guest literal, and get no detail link. Send errors, a null result included, are caught
     * and logged.
     */
    private void sendRemind(DynamicFormAccessLog accessLog, String weworkUserNum, String formName) {
        //发送表单提醒提示
        if (StringUtils.isBlank(weworkUserNum)) {
            log.info("share weworkUserNum is empty");
            return;
        }
        String sendTarget = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
        if (StringUtils.isBlank(sendTarget)) {
            log.info("send form remind send target is null");
            return;
        }
        String sendContent = "";
        if (StringUtils.isNotBlank(accessLog.getContactId())) {
            sendContent = MessageFormat.format(FORM_SUBMIT_REMIND_CONTENT, accessLog.getNickname(),
                    formName, "企业客户", scrmManagerHost, accessLog.getDynamicFormNum(), accessLog.getCorpId());
            // The detail link uses the share number as its id.
            sendContent = sendContent + MessageFormat.format(CUSTOMER_DETAIL_CONTENT, scrmManagerHost,
                    accessLog.getDynamicFormShareNum(), accessLog.getCorpId());
        } else {
            String cusName = StringUtils.isNotBlank(accessLog.getNickname()) ?  accessLog.getNickname() : "游客";
            sendContent = MessageFormat.format(FORM_SUBMIT_REMIND_CONTENT, cusName,
                    formName, "非企业客户", scrmManagerHost, accessLog.getDynamicFormNum(), accessLog.getCorpId());
        }
        try {
            log.info("form send remind msg sendTarget: {}, sendContent: {}", sendTarget, sendContent);
            SendMsgResult result = remindService.sendMsg(accessLog.getCorpId(), sendTarget, sendContent);
            log.info("sendFormRemind SendMsgResult errCode: {}, errMsg: {}", result.getErrCode(),
                    result.getErrMsg());
        } catch (Exception e) {
            log.error("sendFormRemind error:", e);
        }
    }

    /**
     * Adds a follow record for the submission under the sharer's wework user. It skips when the
     * share has no wework user, the visitor has no contact id, the user is not found, or the
     * relation count with the contact is 0 or less. The record holds a short text naming the form.
     * Its JSON params hold the form name, view time, sharer and answers. It is then pushed to the
     * customer center.
     */
    private void writeFollow(DynamicFormAccessLog accessLog, String weworkUserNum, String formName, List<SubmitDataDto> submitList) {
        if (StringUtils.isBlank(weworkUserNum)) {
            log.info("form save follow record weworkUserNum is null");
            return;
        }
        if (StringUtils.isBlank(accessLog.getContactId())) {
            log.info("form save follow record contactId is null");
            return;
        }
        //检验好友关系是否存在
        WeworkUser shareUser = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
        if (shareUser == null) {
            log.info("form save follow record share user is null");
            return;
        }
        String weworkUserId = shareUser.getWeworkUserId();
        String weworkUserName = shareUser.getName();
        Integer firendRela = weworkContactRelationMapper.isFriendRelation(accessLog.getCorpId(), accessLog.getContactId(),
                Lists.newArrayList(weworkUserId));
        if (firendRela <= 0) {
            log.info("form save follow sharer with contactId is not friend relation...");
            return;
        }
        String content = "提交了表单《" + formName + "》";
        FormInfoDto paramsDto = new FormInfoDto();
        paramsDto.setFormName(formName);
        // viewTime is when info created the access log, not the submit time.
        paramsDto.setViewTime(accessLog.getCreateTime());
        paramsDto.setShareName(weworkUserName);
        paramsDto.setWeworkUserNum(weworkUserNum);
        paramsDto.setDynamicFormId(accessLog.getDynamicFormNum());
        List<FormSubmitDto> submitDtos = Lists.newArrayList();
        for (SubmitDataDto submitDataDto : submitList) {
            FormSubmitDto dto = new FormSubmitDto();
            dto.setKey(submitDataDto.getKey());
            dto.setValue(submitDataDto.getValue());
            submitDtos.add(dto);
        }
        paramsDto.setSubmitList(submitDtos);

        FollowRecord followRecord = new FollowRecord();
        followRecord.setBizId(accessLog.getBizId());
        followRecord.setCorpId(accessLog.getCorpId());
        followRecord.setWeworkUserNum(weworkUserNum);
        followRecord.setWeworkContactId(accessLog.getContactId());
        followRecord.setType(CustomerFollowType.FORM_CUSTOMER_FOLLOW.getValue());
        followRecord.setContent(content);
        // createBy -1, the same value used for other system writes in this class.
        followRecord.setCreateBy(-1L);
        followRecord.setCreateTime(new Date());
        followRecord.setParams(JacksonUtil.obj2Str(paramsDto));
        followRecordMapper.insertSelective(followRecord);
        //写跟进记录到客户中心
        customerCenterService.pushFollowRecord(followRecord, "", weworkUserName);
    }

    /**
     * Writes the submission into the customer center, and only when it contains a mobile. It reads
     * the mobile, name and sex answers and the openSync flags of the form struct. It then adds an
     * ADD_MOBILE event, may bind the contact to the mobile, may update names and syncs the mobile
     * to the contact's wework users. Depending on useCrm and the lead switch, it also adds a CRM
     * lead directly.
     */
    private void writeMobileCustomerCenter(DynamicFormAccessLog accessLog,
            List<SubmitDataDto> submitList, List<FormEleDto> formEleDtoList, Integer useCrm, Long channelId,
            Long shareUserId, DynamicForm dynamicForm) {
        String mobile = null;
        String name = null;
        String sex = null;
        Long bizId = accessLog.getBizId();
        String contactId = accessLog.getContactId();
        Integer mobileBind = 0;
        Integer nameUpdate = 0;
        int gender = 0;
        // Later entries overwrite earlier ones; mobile and verificationCode feed the same
        // variable, so the last of them wins.
        for (SubmitDataDto dataDto : submitList) {
            if (dataDto.getKey().equals("mobile") || dataDto.getKey().equals("verificationCode")) {
                mobile = JSONObject.parseObject(dataDto.getValue()).getString("val");
            }
            if (dataDto.getKey().equals("name")) {
                name =  JSONObject.parseObject(dataDto.getValue()).getString("val");
            }
            if (dataDto.getKey().equals("sex")) {
                sex =  JSONObject.parseObject(dataDto.getValue()).getString("val");
            }
        }
        // openSync of the mobile or verificationCode element becomes mobileBind, and that of the
        // name element nameUpdate; missing elements leave 0.
        for (FormEleDto formEleDto : formEleDtoList) {
            if (formEleDto.getKey().equals("mobile") || formEleDto.getKey().equals("verificationCode")) {
                mobileBind = formEleDto.getOpenSync();
            }
            if (formEleDto.getKey().equals("name")) {
                nameUpdate = formEleDto.getOpenSync();
            }
        }
        // gender stays 0 with no sex answer; the male literal gives 1, any other value 2.
        if(StringUtils.isNotBlank(sex)){
            gender = "男".equals(sex) ? 1 : 2;
        }
        log.info("writeMobileCustomerCenter get mobile: {}, mobileBind: {}", mobile, mobileBind);
        if (StringUtils.isNotBlank(mobile)) {
            // isExist is read before the number lookup and sets newMobile in the event.
            boolean isExist = ccCustomerNumService.mobileIsExist(bizId, mobile);
            String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
            final CustomerEventReq req = new CustomerEventReq();
            req.setBizId(bizId);
            req.setCustomerNum(customerNum);
            req.setEventType(EventType.ADD_MOBILE.getCode());
            EventData eventData = new EventData();
            EventModule eventModule = new EventModule();
            eventModule.setType(ModuleType.DYNAMIC_FORM.getCode());
            eventData.setMobile(mobile);
            eventData.setNewMobile(!isExist);
            eventData.setModule(eventModule);
            req.setEventData(eventData);
            req.setEventTime(new Date());
            ccCustomerEventService.add(req);
            log.info("submit mobile write customer center: {}", mobile);

            //绑定微信号
            if (StringUtils.isNotBlank(contactId) && mobileBind == 1 && !checkMobileBindCustomer(bizId, mobile) &&
                    checkContactBindMobiles(bizId, accessLog.getCustomerNum())) {
                // Binds only for a contact visitor with mobile sync on, when the mobile's customer
                // has no wework contact yet and the access log's customer still has a free mobile
                // slot.
                ccCustomerNumService.bindWeworkContactAndMobile(bizId, contactId, mobile, ModuleType.DYNAMIC_FORM.getCode());
            }
            // Needs nameUpdate 1 and a name; gender goes with it, and fieldUpdateSwitch is passed
            // as the cover flag.
            try {
                //更新姓名
                if (nameUpdate == 1 && StringUtils.isNotBlank(name)) {
                    //更新手机号表客户姓名
                    CustomerDetailReq detailReq = new CustomerDetailReq();
                    detailReq.setBizId(bizId);
                    detailReq.setCustomerNum(customerNum);
                    detailReq.setName(name);
                    detailReq.setGender(gender);
                    detailReq.setCoverValue(dynamicForm.getFieldUpdateSwitch());
                    log.info("submit mobile of detail write customer center: {}", detailReq);
                    ccCustomerDetailService.add(detailReq);
                    //更新主账号详情表姓名
                    if (dynamicForm.getFieldUpdateSwitch() != null
                            && dynamicForm.getFieldUpdateSwitch() == 1) {
                        // With overwriting on, the detail query may return a different customer
                        // number; that record gets the name too, always with cover 1.
                        CustomerDetailResp customerDetailResp = ccCustomerDetailService.queryCustomerDetail(bizId, customerNum);
                        if (customerDetailResp != null && !customerDetailResp.getCustomerNum().equals(customerNum)) {
                            CustomerDetailReq mainDetailReq = new CustomerDetailReq();
                            mainDetailReq.setBizId(bizId);
                            mainDetailReq.setCustomerNum(customerDetailResp.getCustomerNum());
                            mainDetailReq.setName(name);
                            mainDetailReq.setCoverValue(1);
                            log.info("update main customer name: {}", mainDetailReq);
                            ccCustomerDetailService.add(mainDetailReq);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("submit mobile of detail write customer center error", e);
            }
            // Runs only for contact visitors with mobileBind 1; errors are logged.
            try {
                //获取当前所有企微的用户编号
                if (StringUtils.isNotBlank(contactId) && mobileBind == 1) {
                    ModMobileSyncReq syncReq = new ModMobileSyncReq();
                    syncReq.setCorpId(accessLog.getCorpId());
                    syncReq.setContactId(contactId);
                    syncReq.setMobiles(Lists.newArrayList(mobile));
                    scrmContactService.modMobileByAllWeworkUserIds(syncReq);
                }
            } catch (Exception e) {
                log.error("modMobileByAllWeworkUserIds error", e);
            }
            // 终端用户，会写公海，表单留资，配置了才同步线索
            if (useCrm == null || (useCrm == 0
                    && (dynamicForm.getLeadsSyncSwitch() == null || dynamicForm.getLeadsSyncSwitch() == 1))) {
                // Runs when useCrm is null, or when it is 0 and the lead switch is null or 1. This
                // path does not depend on addCrmCustomer, which submit calls separately, so both
                // may add a lead for the same mobile. The name is the nickname unless the form
                // name may update it. addLeads errors propagate to submit's catch around this
                // method.
                String syncName = accessLog.getNickname();
                if (nameUpdate == 1 && StringUtils.isNotBlank(name)) {
                    syncName = name;
                }
                CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
                crmLeadsReq.setCorpId(accessLog.getCorpId());
                crmLeadsReq.setMobile(mobile);
                crmLeadsReq.setName(syncName);
                crmLeadsReq.setSourceType(SourceType.DYNAMIC_FORM_SYNC.getValue());
                crmLeadsReq.setChannelId(channelId);
                crmLeadsReq.setAllocUserId(shareUserId);
                if (StringUtils.isNotBlank(dynamicForm.getCrmConfig())) {
                    CrmConfigDto crmConfigDto = null;
                    try {
                        crmConfigDto = JacksonUtil.str2Obj(dynamicForm.getCrmConfig(), CrmConfigDto.class);
                    } catch (Exception e) {
                        log.error("crmConfigDto json parse error: {}", crmConfigDto, e);
                    }
                    if (crmConfigDto != null && StringUtils.isNotBlank(crmConfigDto.getCrmProductLine())) {
                        CrmProductLineResp productLineResp = crmProductLineService.getByNum(bizId, crmConfigDto.getCrmProductLine());
                        if (productLineResp != null) {
                            crmLeadsReq.setProductLineId(productLineResp.getId());
                        }
                    }
                }
                crmLeadsService.addLeads(crmLeadsReq);
            }
        }
    }

    /**
     * True only when the mobile maps to a customer number and that customer has a wework contact
     * id; an unknown mobile gives false.
     */
    private boolean checkMobileBindCustomer(Long bizId, String mobile) {
        boolean ret = false;
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
        if (StringUtils.isBlank(customerNum)) {
            return false;
        }
        String contactId = ccCustomerNumService.getWeworkContactId(bizId, customerNum);
        if (StringUtils.isNotBlank(contactId)) {
            ret = true;
        }
        return ret;
    }

    /**
     * True when at least one of the customer's two mobile slots is empty: mobile1 set and mobile2
     * empty gives true, and both set gives false.
     */
    private boolean checkContactBindMobiles(Long bizId, String customerNum) {
        CustomerDetailResp detailResp = ccCustomerInfoService.queryCustomerDetail(bizId, customerNum);
        return !StringUtils.isNoneEmpty(detailResp.getMobile1(), detailResp.getMobile2());
    }
}
