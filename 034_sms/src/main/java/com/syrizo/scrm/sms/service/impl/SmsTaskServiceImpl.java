/*
 * Manages SMS send tasks. It checks recipients, signature, channel binding and account balance,
 * then stores a task row with one detail row per phone, and posts the messages through
 * BjyPartnerService either at once or later from send(). Content without per-recipient
 * placeholders goes out as one bulk request; otherwise each recipient gets its own request, with
 * name, phone and acquisition-link placeholders filled in. callback() and noticePull() poll the
 * remote service for delivery results, update detail statuses and recount the task's success and
 * failure totals. Task listing, per-day statistics and the Excel export apply the same permission
 * scoping, and Excel import turns a phone-and-name sheet into customers.
 */
package com.syrizo.scrm.sms.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.enums.CustomerAcquisitionFkTypeEnum;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.CachePhoneService;
import com.syrizo.scrm.common.service.FollowRecordMsgService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.ScrmCustomerAcquisitionService;
import com.syrizo.scrm.common.service.ScrmUserService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.SopTaskStatusService;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.FollowRecordMsg;
import com.syrizo.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.syrizo.scrm.common.service.dto.req.customeracquisition.CreateShareRecordReq;
import com.syrizo.scrm.common.service.dto.req.customeracquisition.SetSharePlanReq;
import com.syrizo.scrm.common.service.dto.resp.customeracquisition.CreateShareRecordResp;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.sms.dto.SmsTaskQueryParams;
import com.syrizo.scrm.dal.sms.dto.SmsTemplateQueryParams;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.entity.SmsTask;
import com.syrizo.scrm.dal.sms.entity.SmsTaskCriteria;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetailCriteria;
import com.syrizo.scrm.dal.sms.entity.SmsTemplate;
import com.syrizo.scrm.dal.sms.mapper.SmsTaskDetailMapper;
import com.syrizo.scrm.dal.sms.mapper.SmsTaskMapper;
import com.syrizo.scrm.dal.sms.mapper.SmsTemplateMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.sms.dto.SendDetail;
import com.syrizo.scrm.sms.dto.SmsTaskDetailRespDto;
import com.syrizo.scrm.sms.dto.SmsTaskReqDto;
import com.syrizo.scrm.sms.dto.SmsTaskRespDto;
import com.syrizo.scrm.sms.dto.SmsTemplateOptionRespDto;
import com.syrizo.scrm.sms.service.SmsTaskService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * Holds no mutable state of its own: its fields are set only by injection, and every method works
 * from its arguments, the login context and the tables.
 */
@Service
public class SmsTaskServiceImpl implements SmsTaskService {
    private static final Logger log = LoggerFactory.getLogger(SmsTaskServiceImpl.class);

    /**
     * Largest number of details handed to one sendAndSave call. createTask and send() split longer
     * lists into chunks of this size, so 250000 details go out as 100000, 100000 and 50000.
     */
    private static final int SEND_LIMIT = 100000;
    /**
     * Page size for the marketing result query in callback(). It also divides a detail's total to
     * get the number of pages to request.
     */
    private static final int SEND_DETAIL_LIMIT = 100;
    /**
     * Excel import rules: one header row comes before the data, and at most MAX_ROWS data rows are
     * accepted, counted as physical rows minus HEADER_ROWS.
     */
    private static final int HEADER_ROWS = 1;
    private static final int MAX_ROWS = 5000;
    /**
     * Billing thresholds used by getNumberByMsg: text shorter than SHORT_MSG_LIMIT counts as one
     * message, and longer text counts as length / LONG_MSG_LIMIT + 1 segments.
     */
    private static final int SHORT_MSG_LIMIT = 70;
    private static final int LONG_MSG_LIMIT = 67;

    /**
     * Parameter names in requests to the SMS service. The send paths read the returned remote task
     * id with the literal "send_id" rather than SEND_ID.
     */
    private static final String SEND_ID = "send_id";
    private static final String CONTENT = "content";
    private static final String CORP_ID = "corp_id";
    private static final String SMS_SIGN = "sms_sign";

    /**
     * Brace-style placeholders in task content. replaceContent fills the customer name and phone
     * for each recipient, and replaceWeworkAcquisitionLinkContent fills the acquisition link.
     */
    private static final String CUSTOMER_NAME_STR = "{客户名称}";
    private static final String ACQUISITION_LINK_STR = "{获客链接}";
    private static final String CUSTOMER_PHONE_STR = "{手机号}";

    //新的模板话变量
    private static final String TEMPLATE_NAME_STR = "${0,20}";
    /**
     * Template-style counterparts of the brace placeholders, replaced by the same methods. If any
     * of these six placeholders appears, sendAndSave switches from one bulk request to one request
     * per recipient.
     */
    private static final String TEMPLATE_PHONE_STR = "${10,11}";
    private static final String TEMPLATE_ACQUISITION_STR = "${20,30}";

    /**
     * parseExcel requires the first two header cells to hold exactly these texts.
     */
    private static final String HEADER_FIRST_CELL_STR = "手机号（必填）";
    private static final String HEADER_SECOND_CELL_STR = "客户名称";

    /**
     * A relative path, so it resolves against the process working directory; importExcelFile
     * creates it when it is absent.
     */
    private static final String IMPORT_FILE_DIR = "./importDir/sms";

    /**
     * Column titles of the statistics export, in the order date, success count, failure count;
     * exportExcel writes the values in the same order.
     */
    private static final String[] HEADERS = {"日期", "成功次数", "失败次数"};

    /**
     * Selects this channel's AppBindings row for a bizId. checkSms, option and isOpen look up the
     * binding by bizId and this code.
     */
    @Value("${app.sms.appCode}")
    private String appCode;

    /**
     * The balance-check, marketing-send and send-detail paths have defaults in their expressions.
     * The notice URLs, appCode and domainProtocol have none, so they must resolve from
     * configuration.
     */
    @Value("${app.sms.checkUrl:scrm/sms/availableQuantity}")
    private String checkUrl;

    @Value("${app.sms.sendUrl:scrm/sms/send}")
    private String sendUrl;

    @Value("${app.sms.noticeSendUrl}")
    private String noticeSendUrl;

    @Value("${app.sms.noticeSendInfoUrl}")
    private String noticeSendInfoUrl;

    @Value("${app.sms.sendDetailUrl:scrm/sms/sendDetail}")
    private String sendDetailUrl;

    /**
     * replaceWeworkAcquisitionLinkContent removes this text from every acquisition short URL
     * before putting the URL into a message.
     */
    @Value("${scrm.domain.protocol}")
    private String domainProtocol;

    @Autowired
    private SmsTaskMapper smsTaskMapper;

    @Autowired
    private SmsTaskDetailMapper smsTaskDetailMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private AppBindingsMapper bindingsMapper;

    @Autowired
    private SmsTemplateMapper smsTemplateMapper;

    /**
     * All remote calls go through this service: partner lookup, header building, and posts with or
     * without a bizId that selects the account.
     */
    @Autowired
    private BjyPartnerService bjyPartnerService;

    /**
     * Supplies the customers stored under a batch id when createTask receives batchId.
     */
    @Autowired
    private CachePhoneService cachePhoneService;

    @Autowired
    private SettingService settingService;

    /**
     * sendAndSave and sendCustomSms publish one follow-record message here for each stored detail.
     */
    @Autowired
    private FollowRecordMsgService followRecordMsgService;

    /**
     * updateStatusBySendDetail notifies this service when a marketing detail turns to success or
     * failure within a day of its creation.
     */
    @Autowired
    private SopTaskStatusService sopTaskStatusService;

    @Autowired
    private ScrmCustomerAcquisitionService scrmCustomerAcquisitionService;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    /**
     * Creates a marketing task, then either stores its details for a later send() (sendType 1) or
     * sends at once. The whole call is one transaction, rolled back on any exception, and it
     * covers the task and detail writes. Requests already posted to the SMS service lie outside
     * that transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createTask(SmsTaskReqDto smsTaskReqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // The request's bizId is used when present, otherwise the logged-in user's. That value
        // drives the template lookup and the balance check.
        Long bizId = smsTaskReqDto.getBizId() == null ? currentUser.getBizId() : smsTaskReqDto.getBizId();
        smsTaskReqDto.validateAddParams(currentUser);
        log.info("save task : {}", smsTaskReqDto);
        List<CustomerDto> customers = smsTaskReqDto.getCustomers();
        // Recipients come from the first source present: the cached batch, then the explicit
        // customer list, then bare phones with empty names. With none of these the call throws
        // IllegalArgumentException.
        if (StringUtils.isNotBlank(smsTaskReqDto.getBatchId())) {
            customers = cachePhoneService.getCustomer(smsTaskReqDto.getBatchId());
        } else if (CollectionUtils.isNotEmpty(customers)) {
            // Duplicates are dropped through a HashSet, so CustomerDto equality decides what
            // counts as a duplicate, and the input order is not kept.
            Set<CustomerDto> customerSet = new HashSet<>(customers);
            customers = Lists.newArrayList(customerSet);
        } else if (CollectionUtils.isNotEmpty(smsTaskReqDto.getPhones())) {
            customers = Lists.newArrayList();
            for (String phone : smsTaskReqDto.getPhones()) {
                customers.add(new CustomerDto(phone, ""));
            }
        } else {
            throw new IllegalArgumentException("客户不能为空");
        }
        //一共需发送条数
        int nums = customers.size();

        String content = smsTaskReqDto.getContent();
        //从模板选择内容
        if (2 == smsTaskReqDto.getContentType()) {
            List<SmsTemplateOptionRespDto> smsTemplates = optionTemplate(bizId);
            Long templateId = Long.valueOf(content);
            SmsTemplateOptionRespDto respDto = smsTemplates.stream()
                    .filter(template -> template.getId().longValue() == templateId.longValue())
                    .findAny()
                    .orElse(null);
            Preconditions.checkArgument(!ObjectUtils.isEmpty(respDto), "模板id错误");
            content = respDto.getContent();
            smsTaskReqDto.setContent(content);
            smsTaskReqDto.setAcquisitionLinkIds(respDto.getAcquisitionLinkIds());
        }

        String signatureId = smsTaskReqDto.getSignatureId();
        // The signature id is required and is also stored as the signature. checkSms then verifies
        // the partner, the open binding and the balance for nums messages, and it runs before any
        // row is written.
        Preconditions.checkArgument(StringUtils.isNotBlank(signatureId), "短信签名不能为空");
        smsTaskReqDto.setSignature(signatureId);
        checkSms(bizId, nums, content, signatureId);
        // backward() builds the task entity from the request, so the id generator and the final
        // customer list must be set on the request first.
        smsTaskReqDto.setIdGen(idGen);
        smsTaskReqDto.setCustomers(customers);
        SmsTask smsTask = smsTaskReqDto.backward();
        // 保存任务任务
        smsTaskMapper.insertSelective(smsTask);
        List<SmsTaskDetail> smsTaskDetailList = buildSmsTaskDetailList(smsTaskReqDto, smsTask.getId(), "", "", customers);

        //定时发送
        if (smsTask.getSendType() == 1) {
            smsTaskDetailMapper.batchInsert(smsTaskDetailList);
            return smsTask.getId();
        }

        //立即发送
        if (nums <= SEND_LIMIT) {
            sendAndSave(smsTaskDetailList, smsTask);
            return smsTask.getId();
        }

        //按100000条批量发送
        int num = 0;
        // temp caps each chunk end at nums: 250000 details give the sublists [0,100000),
        // [100000,200000) and [200000,250000). Each subList is a view of the same detail objects,
        // so the fields sendAndSave sets are on the originals.
        while (num < nums) {
            int temp = Math.min(num + SEND_LIMIT, nums);
            List<SmsTaskDetail> customersTemp = smsTaskDetailList.subList(num, temp);
            num += SEND_LIMIT;
            sendAndSave(customersTemp, smsTask);
        }

        return smsTask.getId();
    }

    /**
     * Lists the tasks visible to the caller by turning the filters into a set of user ids. With no
     * node or user filter, the set is every user the caller manages plus -1. A managed node
     * expands to the users of that node and all its descendants, and a managed user is added to
     * the set. An unmanaged node or user, or an empty set, returns an empty list.
     */
    @Override
    public List<SmsTaskRespDto> taskList(SmsTaskReqDto smsTaskReqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        smsTaskReqDto.validateListParams(currentUserInfo);
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("taskList reqDto:{}, bizId:{}, corpId:{}", smsTaskReqDto, bizId, corpId);

        SmsTaskQueryParams params = smsTaskReqDto.to(bizId);

        Set<Long> userIds = Sets.newHashSet();

        //管理权限
        if (StringUtils.isEmpty(smsTaskReqDto.getNodeId()) && StringUtils.isEmpty(smsTaskReqDto.getUserId())) {
            userIds = userRoleCommonService.getManageUserIds();
            // -1 is added only in this unfiltered case; statistic() builds the same scope without
            // it.
            userIds.add(-1L);
        }

        //部门处理
        if (!StringUtils.isEmpty(smsTaskReqDto.getNodeId())) {
            Long nodeId = nodeService.getIdByNum(bizId, smsTaskReqDto.getNodeId());
            Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
            if (!manageNodeIds.contains(nodeId)) {
                return Collections.emptyList();
            }

            // manageNodeIds is reused here to hold the chosen node and its descendants, whose
            // users become the scope.
            manageNodeIds = nodeService.getPosterityIds(nodeId, bizId);
            userIds = scrmUserService.queryIdsByNodeIds(manageNodeIds);
        }

        //员工处理
        if (!StringUtils.isEmpty(smsTaskReqDto.getUserId())) {
            Long userId = scrmUserService.getIdByNum(smsTaskReqDto.getUserId());
            Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
            if (!manageUserIds.contains(userId)) {
                return Collections.emptyList();
            }
            // When both nodeId and userId are given, the user is added to the node's users rather
            // than replacing them.
            userIds.add(userId);
        }

        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyList();
        }

        params.setUserIds(userIds);
        List<SmsTask> smsTasks = smsTaskMapper.queryTaskList(params);
        List<SmsTaskRespDto> resultList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(smsTasks)) {
            for (SmsTask smsTask : smsTasks) {
                resultList.add(SmsTaskRespDto.from(smsTask));
            }
        }

        // The total count comes from a separate count query with the same params, and the
        // current-page count is the size of this page.
        if (params.getPageDto() != null) {
            params.getPageDto().setCount(smsTaskMapper.queryCount(params));
            params.getPageDto().setCurPageCount(resultList.size());
        }
        return resultList;
    }

    /**
     * Returns the detail rows of a task, optionally limited to given phones. Phones are masked
     * according to the bizId's mobile-encrypt setting, and each row gets the names of the WeWork
     * members listed in its addWeworkUserIds.
     */
    @Override
    public List<SmsTaskDetailRespDto> taskDetail(SmsTaskReqDto smsTaskReqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        smsTaskReqDto.validateListParams(currentUserInfo);
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("taskDetail reqDto:{}, bizId:{}, corpId:{}", smsTaskReqDto, bizId, corpId);

        SmsTaskQueryParams params = smsTaskReqDto.to(bizId);
        if (!CollectionUtils.isEmpty(smsTaskReqDto.getPhones())) {
            params.setPhones(smsTaskReqDto.getPhones());
        }

        List<SmsTaskDetail> smsTaskDetails = smsTaskDetailMapper.queryTaskDetailList(params);
        List<SmsTaskDetailRespDto> resultList = new ArrayList<>();
        String paramValue = settingService.getSettingDetail(bizId, SettingEnum.MOBILE_ENCRYPT.getName());
        // Masking is on only when the setting value is exactly "1"; a missing setting leaves it
        // off.
        boolean mobileEncrypt = (paramValue != null && paramValue.equals("1")) ? true : false;

        //获取当前页的短信群发任务详情
        if (!CollectionUtils.isEmpty(smsTaskDetails)) {
            // Member names are fetched in one query for all ids on this page, not once per row.
            Map<String, String> weworkUserIdMap = getWeworkUserIdMap(corpId, smsTaskDetails);

            for (SmsTaskDetail smsTaskDetail : smsTaskDetails) {
                SmsTaskDetailRespDto respDto = SmsTaskDetailRespDto.from(smsTaskDetail, mobileEncrypt);
                resultList.add(respDto);

                //添加的企微成员为空或无法通过企微用户id获取成员名字时，不展示成员名字
                String addWeworkUserIds = smsTaskDetail.getAddWeworkUserIds();
                if (StringUtils.isBlank(addWeworkUserIds) || weworkUserIdMap == null || weworkUserIdMap.isEmpty()) {
                    continue;
                }

                List<String> acquisitionName = new ArrayList<>();
                // addWeworkUserIds is comma-separated. Blank entries and ids without a known name
                // are skipped, so "a,,b" with only "a" known yields just the name of "a".
                String[] split = addWeworkUserIds.split(",");
                for (String weworkUserId : split) {
                    if (StringUtils.isNotBlank(weworkUserId) && weworkUserIdMap.containsKey(weworkUserId)) {
                        acquisitionName.add(weworkUserIdMap.get(weworkUserId));
                    }
                }
                respDto.setAcquisitionName(acquisitionName);
            }
        }

        if (params.getPageDto() != null) {
            params.getPageDto().setCount(smsTaskDetailMapper.queryCount(params));
            params.getPageDto().setCurPageCount(resultList.size());
        }
        return resultList;
    }

    /**
     * Gathers every distinct non-blank id from the comma-separated addWeworkUserIds of all rows
     * and maps each id to its member name with one query scoped to corpId. With no ids it returns
     * an empty immutable map, which callers only read. Collectors.toMap throws
     * IllegalStateException if the query returns the same weworkUserId twice.
     */
    private Map<String, String> getWeworkUserIdMap(String corpId, List<SmsTaskDetail> smsTaskDetails) {
        Map<String, String> weworkUserIdMap = Collections.emptyMap();

        Set<String> addWeworkUserIdSet = smsTaskDetails.stream().map(SmsTaskDetail::getAddWeworkUserIds)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());

        if (!CollectionUtils.isEmpty(addWeworkUserIdSet)) {
            Set<String> weworkUserIdSet = new HashSet<>();
            for (String weworkUserIds : addWeworkUserIdSet) {
                String[] split = weworkUserIds.split(",");
                for (String weworkUserId : split) {
                    if (StringUtils.isNotBlank(weworkUserId)) {
                        weworkUserIdSet.add(weworkUserId);
                    }
                }
            }

            if (!CollectionUtils.isEmpty(weworkUserIdSet)) {
                List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUserInfoList(corpId, weworkUserIdSet);
                weworkUserIdMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getWeworkUserId, WeworkUser::getName));
            }
        }
        return weworkUserIdMap;
    }

    /**
     * createTask and the direct send methods call this before posting anything. The bizId needs a
     * partner record and an AppBindings row for appCode with isOpen set to 1, and then check()
     * confirms the balance covers size messages. Failures surface as IllegalArgumentException from
     * Preconditions or as BusinessException from check().
     */
    private void checkSms(Long bizId, int size, String content, String signature) {
        PartnerInfo partnerInfo = bjyPartnerService.getPartner(bizId);
        Preconditions.checkArgument(!ObjectUtils.isEmpty(partnerInfo), "partner_id为空");
        AppBindings bindings = bindingsMapper.selectOne(AppBindings.builder().bizId(bizId).appCode(appCode).build());
        Preconditions.checkArgument(bindings != null && bindings.getIsOpen() == 1, "短信未开通");
        check(size, content, bizId, signature);
    }

    /**
     * Polls delivery results for marketing details that unProcessedList returns. Each detail's
     * total is paged by SEND_DETAIL_LIMIT, so a total of 250 requests 250 / 100 + 1 = 3 pages. A
     * page whose call throws is logged and skipped, a page with empty data moves on to the next
     * page, and a non-empty list updates the task's details.
     */
    @Override
    public void callback() {
        log.info("update marketing sms status start");
        List<SmsTaskDetail> unProcessedList = smsTaskDetailMapper.unProcessedList(SmsChannelEnum.MARKETING.getValue());
        unProcessedList.forEach(detail -> {
            int total = detail.getTotal();
            int totalPage = total / SEND_DETAIL_LIMIT + 1;
            for (int page = 1; page <= totalPage; page ++) {
                Map<String, String> params = getSendDetailParams(detail.getBjyTaskId(), page, detail.getPartnerId());
                List<SendDetail> sendDetails = Collections.emptyList();
                try {
                    JSONObject jsonObject = bjyPartnerService.bjyPost(sendDetailUrl, params, Maps.newHashMap());
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (MapUtils.isEmpty(data)) {
                        continue;
                    }

                    JSONArray jsonArray = data.getJSONArray("list");
                    // The list is serialized back to text so that fastjson can bind each item to
                    // SendDetail.
                    sendDetails = JSONArray.parseArray(jsonArray.toJSONString(), SendDetail.class);
                } catch (Exception e) {
                    log.error("get marketing sms detail error", e);
                }

                if (!CollectionUtils.isEmpty(sendDetails)) {
                    updateStatusBySendDetail(sendDetails, detail.getSmsTaskId());
                } else {
                    log.info("callback bjyTaskId:{} result is empty", detail.getBjyTaskId());
                }
            }
        });
    }

    /**
     * Polls notice-channel details one at a time. Each request names the remote message id and the
     * phone, and the single SendDetail returned updates that phone's row. When the call throws or
     * returns empty data, the detail is not updated.
     */
    @Override
    public void noticePull() {
        log.info("update notice sms status start");
        List<SmsTaskDetail> unProcessedList = smsTaskDetailMapper.unProcessedList(SmsChannelEnum.NOTICE.getValue());
        for (SmsTaskDetail detail : unProcessedList) {
            Map<String, String> params = getNoticeSendInfoParams(detail.getBjyTaskId(), detail.getPhone(), detail.getPartnerId());
            SendDetail sendDetail = null;
            try {
                JSONObject jsonObject = bjyPartnerService.bjyPost(noticeSendInfoUrl, params, Maps.newHashMap());
                JSONObject data = jsonObject.getJSONObject("data");
                if (MapUtils.isEmpty(data)) {
                    continue;
                }
                sendDetail = JSONObject.parseObject(data.toJSONString(), SendDetail.class);
            } catch (Exception e) {
                log.error("get notice sms detail error", e);
            }

            if (!ObjectUtils.isEmpty(sendDetail)) {
                updateStatusBySendDetail(sendDetail, detail.getSmsTaskId(), detail.getPhone());
            }
        }
    }

    /**
     * Scheduled sender. It picks tasks with sendType 1, status 0 and a send time already past,
     * sends their WAIT_SEND details in chunks of SEND_LIMIT, then sets the task status to 1. An
     * exception from sendAndSave leaves the loop, so that task keeps status 0 and later tasks are
     * not reached in this run.
     */
    @Override
    public void send() {
        log.info("auto send sms start");
        SmsTaskCriteria smsTaskCriteria = new SmsTaskCriteria();
        smsTaskCriteria.createCriteria().andSendTypeEqualTo(1).andStatusEqualTo(0).andSendTimeLessThan(new Date());
        List<SmsTask> unProcessedTasks = smsTaskMapper.selectByExample(smsTaskCriteria);
        for (SmsTask smsTask: unProcessedTasks) {
            SmsTaskDetailCriteria smsTaskDetailCriteria = new SmsTaskDetailCriteria();
            // Only WAIT_SEND details are taken, so details moved to CANCEL by cancel() are not
            // sent.
            smsTaskDetailCriteria.createCriteria().andStatusEqualTo(StatusEnum.WAIT_SEND.getValue()).andSmsTaskIdEqualTo(smsTask.getId());
            List<SmsTaskDetail> unProcessedList = smsTaskDetailMapper.selectByExample(smsTaskDetailCriteria);

            //立即发送
            int nums = unProcessedList.size();
            if (nums <= SEND_LIMIT) {
                sendAndSave(unProcessedList, smsTask);

                smsTask.setUpdateTime(new Date());
                smsTask.setStatus(1);
                smsTaskMapper.updateByPrimaryKeySelective(smsTask);
                continue;
            }

            //按100000条批量发送
            int num = 0;
            while (num < nums) {
                // Same chunking as createTask: the end is capped at nums, and each chunk starts
                // SEND_LIMIT past the previous one.
                int temp = (num + SEND_LIMIT) > nums ? nums : (num + SEND_LIMIT);
                List<SmsTaskDetail> customersTemp = unProcessedList.subList(num, temp);
                num += SEND_LIMIT;
                sendAndSave(customersTemp, smsTask);
            }

            smsTask.setUpdateTime(new Date());
            smsTask.setStatus(1);
            smsTaskMapper.updateByPrimaryKeySelective(smsTask);

        }
    }

    /**
     * Finds the task by its num and sets its status to 2 whatever its current status. Its details
     * still in WAIT_SEND move to CANCEL in one update, and details in any other status keep it. An
     * unknown num throws IllegalArgumentException.
     */
    @Override
    public void cancel(String num) {
        log.info("cancel sms task");
        SmsTask smsTask = new SmsTask();
        smsTask.setNum(num);
        SmsTask smsTaskDb = smsTaskMapper.selectOne(smsTask);
        if (ObjectUtils.isEmpty(smsTaskDb)) {
            throw new IllegalArgumentException("任务不存在");
        }

        smsTaskDb.setUpdateTime(new Date());
        smsTaskDb.setStatus(2);
        smsTaskMapper.updateByPrimaryKeySelective(smsTaskDb);

        SmsTaskDetailCriteria smsTaskDetailCriteria = new SmsTaskDetailCriteria();
        smsTaskDetailCriteria.createCriteria().andStatusEqualTo(StatusEnum.WAIT_SEND.getValue()).andSmsTaskIdEqualTo(smsTaskDb.getId());
        SmsTaskDetail smsTaskDetail = new SmsTaskDetail();
        smsTaskDetail.setUpdateTime(new Date());
        smsTaskDetail.setStatus(StatusEnum.CANCEL.getValue());
        smsTaskDetailMapper.updateByExampleSelective(smsTaskDetail, smsTaskDetailCriteria);
    }

    /**
     * Applies one page of delivery results to a task. Each result's status and original message
     * are written to the detail matched by task id and mobile, and a SOP status message is sent
     * when the status changed. Afterwards the task's success and failure counts are recounted from
     * the detail table.
     */
    private void updateStatusBySendDetail(List<SendDetail> sendDetails, Long smsTaskId) {
        Map<String, Long> taskDetailMap = smsTaskDetailMapper.queryTaskDetailIdMap(smsTaskId);
        for (SendDetail sendDetail : sendDetails) {
            SmsTaskDetail item = new SmsTaskDetail();
            // Integer.valueOf throws NumberFormatException for a non-numeric status.
            item.setStatus(Integer.valueOf(sendDetail.getStatus()));
            item.setBjyResult(sendDetail.getOrgMsg());
            item.setUpdateBy(-1L);
            item.setUpdateTime(new Date());
            SmsTaskDetailCriteria criteria = new SmsTaskDetailCriteria();
            criteria.createCriteria().andSmsTaskIdEqualTo(smsTaskId).andPhoneEqualTo(sendDetail.getMobile());
            Long taskDetailId = taskDetailMap.get(sendDetail.getMobile());
            // The row is read before the update below, so the comparison that follows sees its
            // previous status.
            SmsTaskDetail smsTaskDetail = smsTaskDetailMapper.selectByPrimaryKey(taskDetailId);
            smsTaskDetailMapper.updateByExampleSelective(item, criteria);

            Date curTime = new Date();
            // 86400 seconds times 1000 is 86,400,000 ms, the one-day window measured from the
            // detail's create time.
            long oneDay = 86400*1000L;//一天

            //创建超过一天的明细不再更新sop任务的状态
            if (smsTaskDetail != null && !item.getStatus().equals(smsTaskDetail.getStatus())
                    && curTime.getTime() - smsTaskDetail.getCreateTime().getTime() <= oneDay) {
                //更新sop任务状态：1为成功，2为失败
                if (item.getStatus() == 1) {
                    // Status 1 reports SUCCESS with the update time, and status 2 reports FAIL
                    // with the remote message; any other status sends nothing.
                    sopTaskStatusService.sendSopTaskStatusMsg(smsTaskId, taskDetailId, SopTaskType.SMS,
                            sendDetail.getMobile(), TaskRunStatusEnum.SUCCESS.getStatus(),
                            null, item.getUpdateTime());
                } else if (item.getStatus() == 2) {
                    sopTaskStatusService.sendSopTaskStatusMsg(smsTaskId, taskDetailId, SopTaskType.SMS,
                            sendDetail.getMobile(), TaskRunStatusEnum.FAIL.getStatus(),
                            item.getBjyResult(), null);
                }
            }
        }

        // Both counts cover the whole task, not only this page, so repeated polls write totals
        // that match the detail table.
        int successCount = smsTaskDetailMapper.selectCount(SmsTaskDetail.builder().smsTaskId(smsTaskId).status(1).build());
        int failCount = smsTaskDetailMapper.selectCount(SmsTaskDetail.builder().smsTaskId(smsTaskId).status(2).build());
        smsTaskMapper.updateByPrimaryKeySelective(SmsTask.builder().id(smsTaskId)
                .successCount(successCount).failCount(failCount).updateBy(-1L).updateTime(new Date()).build());
    }

    /**
     * Single-result variant used by noticePull. The phone comes from the local detail rather than
     * from the result, no SOP message is sent, and the task counts are recounted the same way as
     * the list variant.
     */
    private void updateStatusBySendDetail(SendDetail sendDetail, Long smsTaskId, String phone) {
        SmsTaskDetail item = new SmsTaskDetail();
        item.setStatus(Integer.valueOf(sendDetail.getStatus()));
        item.setBjyResult(sendDetail.getOrgMsg());
        item.setUpdateBy(-1L);
        item.setUpdateTime(new Date());
        SmsTaskDetailCriteria criteria = new SmsTaskDetailCriteria();
        criteria.createCriteria().andSmsTaskIdEqualTo(smsTaskId).andPhoneEqualTo(phone);
        smsTaskDetailMapper.updateByExampleSelective(item, criteria);

        int successCount = smsTaskDetailMapper.selectCount(SmsTaskDetail.builder().smsTaskId(smsTaskId).status(1).build());
        int failCount = smsTaskDetailMapper.selectCount(SmsTaskDetail.builder().smsTaskId(smsTaskId).status(2).build());
        smsTaskMapper.updateByPrimaryKeySelective(SmsTask.builder().id(smsTaskId)
                .successCount(successCount).failCount(failCount).updateBy(-1L).updateTime(new Date()).build());
    }

    /**
     * Returns per-day success and failure counts for the scoped users' tasks between startTime and
     * endTime. The scope is built as in taskList but without -1. Each day from
     * DateUtil.betweenDays gets exactly one entry, and a day with no aggregate row gets 0 for both
     * counts.
     */
    @Override
    public List<SmsTaskRespDto> statistic(SmsTaskReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("statistic reqDto:{}, bizId:{}, corpId:{}", reqDto, bizId, corpId);

        SmsTaskQueryParams params = reqDto.to(bizId);

        Set<Long> userIds = Sets.newHashSet();

        //管理权限
        if (StringUtils.isEmpty(reqDto.getNodeId()) && StringUtils.isEmpty(reqDto.getUserId())) {
            userIds = userRoleCommonService.getManageUserIds();
        }

        //部门处理
        if (!StringUtils.isEmpty(reqDto.getNodeId())) {
            Long nodeId = nodeService.getIdByNum(bizId, reqDto.getNodeId());
            Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
            if (!manageNodeIds.contains(nodeId)) {
                return Collections.emptyList();
            }

            manageNodeIds = nodeService.getPosterityIds(nodeId, bizId);
            userIds = scrmUserService.queryIdsByNodeIds(manageNodeIds);
        }

        //员工处理
        if (!StringUtils.isEmpty(reqDto.getUserId())) {
            Long userId = scrmUserService.getIdByNum(reqDto.getUserId());
            Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
            if (!manageUserIds.contains(userId)) {
                return Collections.emptyList();
            }

            userIds.add(userId);
        }

        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyList();
        }

        params.setUserIds(userIds);
        List<SmsTask> smsTasks = smsTaskMapper.statistic(params);
        List<Long> days = DateUtil.betweenDays(reqDto.getStartTime(), reqDto.getEndTime());
        List<SmsTaskRespDto> resultList = new ArrayList<>();
        days.forEach(day -> {
            SmsTask task = smsTasks.stream()
                    .filter(smsTask -> day == smsTask.getDate().getTime())
                    .findAny()
                    .orElse(null);

            // This flag is true when no row matched, and it selects the zero counts below.
            boolean hasData = ObjectUtils.isEmpty(task) ? true : false;
            resultList.add(SmsTaskRespDto.builder()
                    .time(day)
                    .successCount(hasData ? 0 : task.getSuccessCount())
                    .failCount(hasData ? 0 : task.getFailCount())
                    .build());
        });

        return resultList;
    }

    /**
     * Returns the signature names configured on the bizId's binding, or an empty list when there
     * is no binding or no "signature" key. When the value's string form contains "id", it is
     * parsed as a list of id/name objects and the names are returned. Otherwise the value is
     * returned as stored.
     */
    @Override
    public List<String> option(Long bizId) {
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId不能为空");
        AppBindings bindings = bindingsMapper.selectOne(AppBindings.builder().bizId(bizId).appCode(appCode).build());
        if (ObjectUtils.isEmpty(bindings)) {
            return Collections.emptyList();
        }
        String key = "signature";
        Map<String, Object> map = JacksonUtil.toMap(bindings.getConfigJson());
        if (!MapUtils.isEmpty(map) && map.containsKey(key)) {
            String signature = String.valueOf(map.get(key));
            List<String> resultList;

            //名称或者id形式
            if (signature.contains("id")) {
                List<StrIdAndNameDto> strIdAndNames = JSONArray.parseArray(JSONArray.toJSONString(map.get(key)), StrIdAndNameDto.class);
                resultList = strIdAndNames.stream().map(StrIdAndNameDto::getName).collect(Collectors.toList());
            } else {
                // The cast assumes a list of strings; the element types are not checked here.
                resultList = (List<String>) map.get(key);
            }
            return resultList;
        }
        return Collections.emptyList();
    }

    /**
     * Writes the statistic() result for reqDto as an .xls attachment: one grey bold header row,
     * then one row per day with the date as yyyy-MM-dd and both counts. Write errors are logged
     * rather than thrown, and the finally block closes the workbook on both outcomes.
     */
    @Override
    public void exportExcel(SmsTaskReqDto reqDto, HttpServletResponse response) {
        log.info("exportExcel reqDto:{}", reqDto);
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("数据统计");
        final String fileName = "短信数据统计.xls";
        HSSFRow row = sheet.createRow(0);
        row.setZeroHeight(false);
        // Row height is in twentieths of a point, so 1.5 * 240 = 360 gives an 18-point header row.
        row.setHeight((short) (1.5 * 240));
        HSSFCellStyle headerCellStyle = workbook.createCellStyle();
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short)12);
        headerCellStyle.setFont(headerFont);
        for (int i=0;i<HEADERS.length;i++) {
            // Column width is in 1/256 of a character, so 256 * 25 gives columns 25 characters
            // wide.
            sheet.setColumnWidth(i, 256 * 25);
            HSSFCell cell = row.createCell(i);
            cell.setCellStyle(headerCellStyle);
            HSSFRichTextString text = new HSSFRichTextString(HEADERS[i]);
            cell.setCellValue(text);
        }

        List<SmsTaskRespDto> dtoList = statistic(reqDto);
        if (dtoList.size() > 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            int rowNum = 1;
            for (SmsTaskRespDto respDto : dtoList) {
                HSSFRow ssRow = sheet.createRow(rowNum);
                ssRow.createCell(0).setCellValue(simpleDateFormat.format(respDto.getTime()));
                ssRow.createCell(1).setCellValue(respDto.getSuccessCount());
                ssRow.createCell(2).setCellValue(respDto.getFailCount());
                rowNum ++;
            }
        }

        try {
            response.setCharacterEncoding("UTF-8");
            // The file name is URL-encoded as UTF-8 so that the non-ASCII name can travel in the
            // header.
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            response.setHeader("content-Type", "application/vnd.ms-excel");
            // flushBuffer commits the status and headers before the workbook bytes are streamed.
            response.flushBuffer();
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            log.error("workbook write error", e);
        } finally {
            try {
                workbook.close();
            } catch (IOException ex) {
                log.error("workbook close error", ex);
            }
        }
    }

    /**
     * Returns the approved (PASS) templates of bizId as option DTOs, or an empty list when there
     * are none. createTask and sendCustomSmsByTemplateId pick templates from this list.
     */
    @Override
    public List<SmsTemplateOptionRespDto> optionTemplate(Long bizId) {
        SmsTemplateQueryParams params = new SmsTemplateQueryParams();
        params.setBizId(bizId);
        params.setAuditStatus(AuditStatusEnum.PASS.getValue());
        List<SmsTemplate> smsTemplates = smsTemplateMapper.queryList(params);
        List<SmsTemplateOptionRespDto> resultList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(smsTemplates)) {
            for (SmsTemplate smsTemplate : smsTemplates) {
                resultList.add(SmsTemplateOptionRespDto.to(smsTemplate));
            }
        }
        return resultList;
    }

    /**
     * Finds an approved template of reqDto's bizId by id, copies its content into the request and
     * sends it through sendCustomSms. An unknown or unapproved id throws IllegalArgumentException.
     */
    @Override
    public Long sendCustomSmsByTemplateId(ScrmSendSmsReqDto reqDto) {
        log.info("sendCustomSmsByTemplateId reqDto:{}", reqDto);
        Long templateId = reqDto.getTemplateId();
        Preconditions.checkArgument(Objects.nonNull(templateId), "模板id不能为空");
        List<SmsTemplateOptionRespDto> smsTemplates = optionTemplate(reqDto.getBizId());
        log.info("sendCustomSmsByTemplateId templateIds:{}",
                smsTemplates.stream().map(SmsTemplateOptionRespDto::getId).collect(Collectors.toList()));
        SmsTemplateOptionRespDto respDto = smsTemplates.stream()
                .filter(template -> template.getId().longValue() == templateId.longValue())
                .findFirst()
                .orElse(null);
        Preconditions.checkArgument(!ObjectUtils.isEmpty(respDto), "模板id错误");
        reqDto.setContent(respDto.getContent());

        return sendCustomSms(reqDto);
    }

    /**
     * Sends one marketing SMS to reqDto's mobile. Name and phone placeholders are filled in, the
     * task and its single detail are stored, and a follow record is published. The task keeps the
     * content without replacements, while the request carries the replaced text. A missing send_id
     * or any remote failure becomes a BusinessException after the task row is inserted.
     */
    @Override
    public Long sendCustomSms(ScrmSendSmsReqDto reqDto) {
        log.info("sendCustomSms reqDto:{}", reqDto);
        String name = reqDto.getName();
        String mobile = reqDto.getMobile();
        String content = reqDto.getContent();
        content = replaceContent(content, mobile, name);
        String signature = reqDto.getSignature();
        checkSms(reqDto.getBizId(), NumberUtils.INTEGER_ONE, content, signature);

        // A blank signature is replaced by the first one option() returns; having none configured
        // is an error.
        if (StringUtils.isBlank(reqDto.getSignature())) {
            List<String> nameDtoList = option(reqDto.getBizId());
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(nameDtoList), "签名未配置，请先前往鲲鹏配置");
            signature = nameDtoList.get(0);
        }

        SmsTask smsTask = new SmsTask();
        smsTask.setNum(idGen.getNum());
        smsTask.setBizId(reqDto.getBizId());
        smsTask.setCorpId(reqDto.getCorpId());
        smsTask.setReason("");
        smsTask.setSignatureId(signature);
        smsTask.setContentType(NumberUtils.INTEGER_ONE);
        smsTask.setContent(reqDto.getContent());
        smsTask.setTotalCount(NumberUtils.INTEGER_ONE);
        smsTask.setSuccessCount(NumberUtils.INTEGER_ZERO);
        smsTask.setFailCount(NumberUtils.INTEGER_ZERO);
        smsTask.setChannel(SmsChannelEnum.MARKETING.getValue());
        smsTask.setCreateBy(reqDto.getUserId());
        smsTask.setUpdateBy(reqDto.getUserId());
        Date curDate = new Date();
        smsTask.setCreateTime(curDate);
        smsTask.setUpdateTime(curDate);
        smsTaskMapper.insert(smsTask);

        Map<String, String> params = getSendParams(Lists.newArrayList(reqDto.getMobile()), content, reqDto.getCorpId(), signature);
        String bjyTaskId;
        try {
            // Unlike the bulk paths, this post passes explicit headers built from bizId and
            // corpId.
            JSONObject jsonObject = bjyPartnerService.bjyPost(sendUrl, params, bjyPartnerService.getBjyHeader(reqDto.getBizId(), reqDto.getCorpId()));
            bjyTaskId = jsonObject.getJSONObject("data").getString("send_id");
            Preconditions.checkArgument(StringUtils.isNotBlank(bjyTaskId), "营销短信发送失败");
        } catch (Exception e) {
            log.error("send marketing sms error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "营销短信发送异常");
        }

        curDate = new Date();
        // The detail starts with status 0 and stores the send_id, which callback() later uses to
        // query results.
        SmsTaskDetail smsTaskDetail = SmsTaskDetail.builder()
                .num(idGen.getNum())
                .bizId(reqDto.getBizId())
                .corpId(reqDto.getCorpId())
                .smsTaskId(smsTask.getId())
                .bjyTaskId(bjyTaskId)
                .bjyResult("")
                .status(NumberUtils.INTEGER_ZERO)
                .phone(mobile)
                .createBy(reqDto.getUserId())
                .updateBy(reqDto.getUserId())
                .createTime(curDate)
                .updateTime(curDate)
                .build();
        smsTaskDetailMapper.insert(smsTaskDetail);
        if (smsTaskDetail != null) {
            followRecordMsgService.followRecordToKafka(FollowRecordMsg.fromSmsRecord(smsTaskDetail));
            return smsTaskDetail.getId();
        } else {
            return null;
        }
    }

    /**
     * Sends one notice-channel SMS with the first configured signature. The response data maps
     * each remote message id to a list of phones. bjyTaskId ends up as the last entry's key, and
     * each entry's first phone must contain the requested mobile, so a phone returned with an 86
     * prefix still matches.
     */
    @Override
    public Long sendNoticeSms(ScrmSendSmsReqDto reqDto) {
        log.info("sendNoticeSms reqDto:{}", reqDto);
        List<String> nameDtoList = option(reqDto.getBizId());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(nameDtoList), "签名未配置，请先前往鲲鹏配置");
        String signature = nameDtoList.get(0);
        checkSms(reqDto.getBizId(), NumberUtils.INTEGER_ONE, reqDto.getContent(), signature);
        SmsTask smsTask = new SmsTask();
        smsTask.setNum(idGen.getNum());
        smsTask.setBizId(reqDto.getBizId());
        smsTask.setCorpId(reqDto.getCorpId());
        smsTask.setReason("");
        smsTask.setSignatureId(signature);
        smsTask.setContentType(NumberUtils.INTEGER_ONE);
        smsTask.setContent(reqDto.getContent());
        smsTask.setTotalCount(NumberUtils.INTEGER_ONE);
        smsTask.setSuccessCount(NumberUtils.INTEGER_ZERO);
        smsTask.setFailCount(NumberUtils.INTEGER_ZERO);
        smsTask.setChannel(SmsChannelEnum.NOTICE.getValue());
        smsTask.setCreateBy(reqDto.getUserId());
        smsTask.setUpdateBy(reqDto.getUserId());
        Date curDate = new Date();
        smsTask.setCreateTime(curDate);
        smsTask.setUpdateTime(curDate);
        smsTaskMapper.insert(smsTask);

        Map<String, String> params = getNoticeSendParams(Lists.newArrayList(reqDto.getMobile()), reqDto.getContent(), signature);
        String bjyTaskId = null;
        try {
            JSONObject jsonObject = bjyPartnerService.bjyPost(reqDto.getBizId(), noticeSendUrl, params);
            Map<String, Object> data = jsonObject.getJSONObject("data").getInnerMap();
            Preconditions.checkArgument(!ObjectUtils.isEmpty(data), "返回数据为空，短信发送失败");
            for (Map.Entry<String, Object> map : data.entrySet()) {
                bjyTaskId = map.getKey();
                List<String> phones = (List<String>) map.getValue();
                Preconditions.checkArgument((CollectionUtils.isNotEmpty(phones) && phones.get(0).contains(reqDto.getMobile())), "返回手机号有误，短信发送失败");
            }
        } catch (Exception e) {
            log.error("send notice sms error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "通知短信发送异常");
        }

        // Outside the try block, a blank key from the response throws IllegalArgumentException
        // rather than the BusinessException of the block above.
        Preconditions.checkArgument(StringUtils.isNotBlank(bjyTaskId), "bjyTaskId为空，短信发送失败");
        curDate = new Date();
        SmsTaskDetail smsTaskDetail = SmsTaskDetail.builder()
                .num(idGen.getNum())
                .bizId(reqDto.getBizId())
                .corpId(reqDto.getCorpId())
                .smsTaskId(smsTask.getId())
                .bjyTaskId(bjyTaskId)
                .bjyResult("")
                .status(NumberUtils.INTEGER_ZERO)
                .phone(reqDto.getMobile())
                .createBy(reqDto.getUserId())
                .updateBy(reqDto.getUserId())
                .createTime(curDate)
                .updateTime(curDate)
                .build();
        smsTaskDetailMapper.insert(smsTaskDetail);
        return smsTaskDetail.getId();
    }

    /**
     * Bulk notice send. One request covers all mobiles, and the response yields one detail per
     * entry, keyed by the remote message id, with the entry's first phone as the recipient.
     * Entries with a blank key or an empty phone list get no detail. Returns null on success, and
     * any failure in the block, including the batch insert, becomes a BusinessException.
     */
    @Override
    public Long sendNoticeSmsBatch(ScrmSendSmsReqDto reqDto) {
        log.info("sendNoticeSmsBatch reqDto:{}", reqDto);
        List<String> mobiles = reqDto.getMobiles();
        List<String> nameDtoList = option(reqDto.getBizId());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(nameDtoList), "签名未配置，请先前往鲲鹏配置");
        String signature = nameDtoList.get(0);
        checkSms(reqDto.getBizId(), mobiles.size(), reqDto.getContent(), signature);
        List<SmsTaskDetail> taskDetails = Lists.newArrayList();
        SmsTask smsTask = new SmsTask();
        smsTask.setNum(idGen.getNum());
        smsTask.setBizId(reqDto.getBizId());
        smsTask.setCorpId(reqDto.getCorpId());
        smsTask.setReason("");
        smsTask.setSignatureId(signature);
        smsTask.setContentType(NumberUtils.INTEGER_ONE);
        smsTask.setContent(reqDto.getContent());
        smsTask.setTotalCount(mobiles.size());
        smsTask.setSuccessCount(NumberUtils.INTEGER_ZERO);
        smsTask.setFailCount(NumberUtils.INTEGER_ZERO);
        smsTask.setChannel(SmsChannelEnum.NOTICE.getValue());
        smsTask.setCreateBy(reqDto.getUserId());
        smsTask.setUpdateBy(reqDto.getUserId());
        Date curDate = new Date();
        smsTask.setCreateTime(curDate);
        smsTask.setUpdateTime(curDate);
        smsTaskMapper.insert(smsTask);
        Map<String, String> params = getNoticeSendParams(mobiles, reqDto.getContent(), signature);
        String bjyTaskId = null;
        try {
            JSONObject jsonObject = bjyPartnerService.bjyPost(reqDto.getBizId(), noticeSendUrl, params);
            Map<String, Object> data = jsonObject.getJSONObject("data").getInnerMap();
            Preconditions.checkArgument(!ObjectUtils.isEmpty(data), "返回数据为空，短信发送失败");
            curDate = new Date();
            for (Map.Entry<String, Object> map : data.entrySet()) {
                bjyTaskId = map.getKey();
                if (StringUtils.isBlank(bjyTaskId)) {
                    continue;
                }
                List<String> phones = (List<String>) map.getValue();
                if (CollectionUtils.isEmpty(phones)) {
                    continue;
                }

                // A leading "86" is removed before storing, so 86 followed by eleven digits is
                // saved as the eleven digits; noticePull later queries with this stored phone.
                String phone = phones.get(0);
                SmsTaskDetail smsTaskDetail = SmsTaskDetail.builder()
                        .num(idGen.getNum())
                        .bizId(reqDto.getBizId())
                        .corpId(reqDto.getCorpId())
                        .smsTaskId(smsTask.getId())
                        .bjyTaskId(bjyTaskId)
                        .bjyResult("")
                        .status(NumberUtils.INTEGER_ZERO)
                        .phone(phone.startsWith("86") ? phone.substring(2) : phone)
                        .createBy(reqDto.getUserId())
                        .updateBy(reqDto.getUserId())
                        .createTime(curDate)
                        .updateTime(curDate)
                        .build();
                taskDetails.add(smsTaskDetail);
            }

            smsTaskDetailMapper.batchInsert(taskDetails);
        } catch (Exception e) {
            log.error("send notice sms batch error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "通知短信发送异常");
        }
        return null;
    }

    /**
     * Returns detail status keyed by detail id. Null or empty input returns a new empty map
     * without querying.
     */
    @Override
    public Map<Long, Integer> getSendStatusBySmsTaskDetailIds(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Maps.newHashMap();
        }
        return smsTaskDetailMapper.selectStatusByIds(ids);
    }

    /**
     * True only when the logged-in user's bizId has an AppBindings row for appCode with isOpen set
     * to 1.
     */
    @Override
    public boolean isOpen() {
        Long bizId = LoginUtils.getCurrentUserBizId();
        AppBindings bindings = bindingsMapper.selectOne(AppBindings.builder().bizId(bizId).appCode(appCode).build());
        return bindings != null && bindings.getIsOpen() == 1;
    }

    /**
     * Fills both placeholder styles for name and phone in one recipient's content. Blank content
     * yields "", and a blank name is replaced by "". Acquisition-link placeholders are left for
     * replaceWeworkAcquisitionLinkContent. phone must not be null, because String.replace throws
     * NullPointerException for a null replacement.
     */
    private String replaceContent(String content, String phone, String name) {
        if (StringUtils.isBlank(content)) {
            return "";
        }
        name = StringUtils.isBlank(name) ? "" : name;
        content = content.replace(CUSTOMER_NAME_STR, name);
        content = content.replace(CUSTOMER_PHONE_STR, phone);
        content = content.replace(TEMPLATE_NAME_STR, name);
        content = content.replace(TEMPLATE_PHONE_STR, phone);
        return content;
    }

    /**
     * Reads the first sheet into distinct, valid customers. At most MAX_ROWS data rows are
     * accepted: 5002 physical rows means 5001 data rows, which is rejected. The header cells must
     * match the two required titles exactly. A missing header row or cell raises
     * NullPointerException, which importExcelFile reports as a format error.
     */
    private List<CustomerDto> parseExcel(Workbook workbook) {
        Sheet sheet = workbook.getSheetAt(0);
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();

        //excel总行数大于5000抛出异常
        if (physicalNumberOfRows - HEADER_ROWS > MAX_ROWS) {
            log.warn("excel文件中数据总行数为:{}", physicalNumberOfRows - HEADER_ROWS);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最多导入5000条");
        }

        Row headerRow = sheet.getRow(0);
        Cell firstCell = headerRow.getCell(NumberUtils.INTEGER_ZERO);
        String firstCellStr = firstCell.getStringCellValue();
        if (!HEADER_FIRST_CELL_STR.equals(firstCellStr)) {
            log.warn("标题行第一列标题为:{}", firstCellStr);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第一列不为【手机号（必填）】");
        }

        Cell secondCell = headerRow.getCell(NumberUtils.INTEGER_ONE);
        String secondCellStr = secondCell.getStringCellValue();
        if (!HEADER_SECOND_CELL_STR.equals(secondCellStr)) {
            log.warn("标题行第二列标题为:{}", secondCellStr);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第二列不为【客户名称】");
        }

        Set<CustomerDto> customers = Sets.newHashSet();
        int totalCount = physicalNumberOfRows - HEADER_ROWS;
        int i = 0;
        int dataStartRow = 0;
        // i counts handled rows and stops after totalCount of them, while dataStartRow walks the
        // sheet indexes. The physical row count excludes missing rows, so a null row moves the
        // index on without being counted.
        while (i < totalCount) {
            dataStartRow++;
            Row row = sheet.getRow(dataStartRow);
            if (Objects.isNull(row)) {
                continue;
            }

            Cell cell = row.getCell(NumberUtils.INTEGER_ZERO);
            if (Objects.isNull(cell)) {
                i++;
                continue;
            }

            // Forcing string type makes a numeric phone cell read back as text instead of failing
            // getStringCellValue.
            cell.setCellType(CellType.STRING);
            String mobile = cell.getStringCellValue();
            if (StringUtils.isBlank(mobile)) {
                i++;
                continue;
            }

            String name = null;
            cell = row.getCell(NumberUtils.INTEGER_ONE);
            if (!Objects.isNull(cell)) {
                cell.setCellType(CellType.STRING);
                name = cell.getStringCellValue();
            }

            // Rows whose phone fails MobileUtils.isPhone are dropped without an error, and the set
            // removes repeated customers.
            if (MobileUtils.isPhone(mobile)) {
                customers.add(new CustomerDto(mobile, name));
            }
            i++;
        }

        return Lists.newArrayList(customers);
    }

    /**
     * A stream without mark support is wrapped in an 8-byte PushbackInputStream before
     * WorkbookFactory detects the file format.
     */
    private static Workbook create(InputStream inp) throws IOException, InvalidFormatException {
        if (!inp.markSupported()) {
            inp = new PushbackInputStream(inp, 8);
        }

        return WorkbookFactory.create(inp);
    }

    /**
     * Parses an uploaded workbook into customers. It writes the workbook to a timestamped file
     * under IMPORT_FILE_DIR and deletes that file before returning the parsed list. A
     * BusinessException from parsing is rethrown as PARAM_ERROR with the same message; any other
     * failure, such as an unreadable file or an I/O error, becomes a BUSINESS_ERROR format
     * message.
     */
    @Override
    public List<CustomerDto> importExcelFile(InputStream inp) {
        OutputStream outputStream = null;
        try {
            Workbook workbook = create(inp);
            List<CustomerDto> customers = parseExcel(workbook);
            File dir = new File(IMPORT_FILE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
            String fileName = IMPORT_FILE_DIR + File.separator + simpleDateFormat.format(new Date()) + "_手机号导入结果.xlsx";
            File file = new File(fileName);
            outputStream = new FileOutputStream(file);
            workbook.write(outputStream);
            outputStream.close();
            if (file.exists()) {
                Path path = file.toPath();
                Files.delete(path);
            }
            return customers;
        } catch (BusinessException e) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, e.getMessage());
        } catch (Exception e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入文件格式不正确");
        }
    }

    /**
     * Posts one chunk of details and saves it. Content without placeholders goes out as a single
     * request to all phones, and every detail gets the one returned send_id and WAIT status.
     * Otherwise each detail is sent alone with its own filled-in text. A failed request throws
     * BusinessException before anything is saved, although in the per-recipient loop the earlier
     * recipients have already been posted.
     */
    private void sendAndSave(List<SmsTaskDetail> smsTaskDetailList, SmsTask smsTask) {
        String content = smsTask.getContent();
        String signature = smsTask.getSignatureId();
        Long bizId = smsTask.getBizId();
        String corpId = smsTask.getCorpId();
        log.info("sendAndSave content:{}", content);
        // Any of the six placeholders makes each message text differ, which rules out one shared
        // request.
        if (!(content.contains(CUSTOMER_NAME_STR) || content.contains(CUSTOMER_PHONE_STR) ||
                content.contains(TEMPLATE_NAME_STR) || content.contains(TEMPLATE_PHONE_STR) ||
                (content.contains(ACQUISITION_LINK_STR) || content.contains(TEMPLATE_ACQUISITION_STR)))) {
            List<String> phones = smsTaskDetailList.stream().map(SmsTaskDetail::getPhone).collect(Collectors.toList());
            Map<String, String> params = getSendParams(phones, content, corpId, signature);
            String bjyTaskId;
            try {
                JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, sendUrl, params);
                bjyTaskId = jsonObject.getJSONObject("data").getString("send_id");
                Preconditions.checkArgument(StringUtils.isNotBlank(bjyTaskId), "短信发送失败");
            } catch (Exception e) {
                log.error("send sms error", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "短信发送异常");
            }
            smsTaskDetailList.stream().forEach(detail -> {
                detail.setBjyTaskId(bjyTaskId);
                detail.setStatus(StatusEnum.WAIT.getValue());
            });
        } else {
            //已经分配过的获客链接的id
            Set<String> acquisitionLinkNums = new HashSet<>();
            // i advances only after a successful post, and a failure throws, so no recipient is
            // posted twice. i is the index within this chunk and also drives link rotation, so
            // each chunk starts again from the first link.
            for (int i = 0; i < smsTaskDetailList.size(); ) {
                SmsTaskDetail smsTaskDetail = smsTaskDetailList.get(i);
                String name = smsTaskDetail.getName();
                String phone = smsTaskDetail.getPhone();
                //替换客户名称，手机号
                String sendContent = replaceContent(content, phone, name);
                //判断内容中是否包含获客链接
                if (content.contains(ACQUISITION_LINK_STR) || content.contains(TEMPLATE_ACQUISITION_STR)) {
                    //分配获客链接
                    String linkNum = assignAcquisitionLink(i, smsTask.getWeworkAcquisitionLinks());
                    if (StringUtils.isNotBlank(linkNum)) {
                        // A share plan is saved once per distinct link in this call.
                        // acquisitionLinkNums is local, so another chunk of the same task saves
                        // the plan again.
                        if (!acquisitionLinkNums.contains(linkNum)) {
                            acquisitionLinkNums.add(linkNum);
                            //保存分享计划
                            saveSharePlan(smsTask.getNum(), linkNum);
                        }
                        //替换获客链接内容
                        sendContent = replaceWeworkAcquisitionLinkContent(smsTask, smsTaskDetail, sendContent, linkNum);
                    }
                }

                // Sends this recipient's personalised text to its phone alone, and stores the
                // returned send_id on the detail.
                Map<String, String> params = getSendOneParams(smsTaskDetail.getPhone(), sendContent, corpId, signature);
                try {
                    JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, sendUrl, params);
                    String bjyTaskId = jsonObject.getJSONObject("data").getString("send_id");
                    Preconditions.checkArgument(StringUtils.isNotBlank(bjyTaskId), "短信发送失败");
                    smsTaskDetail.setBjyTaskId(bjyTaskId);
                    smsTaskDetail.setStatus(StatusEnum.WAIT.getValue());
                    i++;
                } catch (Exception e) {
                    log.error("send sms error", e);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "短信发送异常");
                }
            }
        }

        if (CollectionUtils.isNotEmpty(smsTaskDetailList)) {
            // Rows of scheduled tasks were already inserted by createTask, so they are updated
            // here. Immediate-send rows do not exist yet and are inserted.
            if (smsTask.getSendType() == 1) {
                //定时发送
                smsTaskDetailMapper.batchUpdate(smsTaskDetailList);
            } else {
                //立即发送
                smsTaskDetailMapper.batchInsert(smsTaskDetailList);
            }

            for (SmsTaskDetail detail: smsTaskDetailList) {
                followRecordMsgService.followRecordToKafka(FollowRecordMsg.fromSmsRecord(detail));
            }
        }
    }

    /**
     * Builds one unsaved detail per customer with a fresh num, the task id, phone and name. Status
     * is WAIT_SEND for scheduled tasks and WAIT otherwise. Without a bizId on the request, the
     * biz, corp and user ids come from the logged-in user. With one, the request's bizId and
     * corpId are used, createBy takes the bizId value and updateBy is -1.
     */
    public List<SmsTaskDetail> buildSmsTaskDetailList(SmsTaskReqDto smsTaskReqDto, Long smsTaskId, String bjyTaskId,
                                                      String bjyResult, List<CustomerDto> customers) {
        List<SmsTaskDetail> smsTaskDetailList = new ArrayList<>();
        Long bizId = smsTaskReqDto.getBizId();
        String corpId = smsTaskReqDto.getCorpId();
        Integer status;
        if (smsTaskReqDto.getSendType() == 1) {
            status = StatusEnum.WAIT_SEND.getValue();
        } else {
            status = StatusEnum.WAIT.getValue();
        }
        if (bizId == null) {
            CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
            customers.stream().forEach(customer ->
                    smsTaskDetailList.add(SmsTaskDetail.builder()
                            .num(idGen.getNum())
                            .bizId(currentUser.getBizId())
                            .corpId(currentUser.getCorpId())
                            .smsTaskId(smsTaskId)
                            .bjyTaskId(bjyTaskId)
                            .status(status)
                            .bjyResult(bjyResult)
                            .phone(customer.getPhone())
                            .name(customer.getName())
                            .createBy(currentUser.getId())
                            .createTime(new Date())
                            .updateBy(currentUser.getId())
                            .updateTime(new Date())
                            .build()));
        } else {
            customers.stream().forEach(customer ->
                    smsTaskDetailList.add(SmsTaskDetail.builder()
                            .num(idGen.getNum())
                            .bizId(bizId)
                            .corpId(corpId)
                            .smsTaskId(smsTaskId)
                            .bjyTaskId(bjyTaskId)
                            .status(status)
                            .bjyResult(bjyResult)
                            .phone(customer.getPhone())
                            .name(customer.getName())
                            .createBy(bizId)
                            .createTime(new Date())
                            .updateBy(-1L)
                            .updateTime(new Date())
                            .build()));
        }

        return smsTaskDetailList;
    }

    /**
     * Builds the billed text as the signature in 【】 followed by the content, prices it with
     * getNumberByMsg and asks the service for the available total. The total must be strictly
     * greater than number * size: 2 segments to 500 phones needs more than 1000, so exactly 1000
     * is refused. A BusinessException from the call keeps its message; other failures report a
     * generic balance error.
     */
    private void check(int size, String content, Long bizId, String signature) {
        String msg = "【" + signature + "】" + content;
        int number = getNumberByMsg(msg);
        Map<String, String> params = getCheckParams(msg);
        int total;
        boolean hasBalance;
        try {
            JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, checkUrl, params);
            total = jsonObject.getJSONObject("data").getIntValue("total");
            hasBalance = total > number * size;
        } catch (BusinessException e) {
            log.error("check sms error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("check sms error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "校验余额异常");
        }

        Preconditions.checkArgument(hasBalance, "本次发送任务按" + number * size + "条短信计费（当前可发送" + total + "条），账户余额不足，请充值！");
    }

    /**
     * Examples: a 69-character message counts as 1; 70 characters gives 70 / 67 + 1 = 2; 140 gives
     * 140 / 67 + 1 = 3.
     */
    private int getNumberByMsg(String msg) {
        if (msg.length() < SHORT_MSG_LIMIT) {
            return 1;
        }

        return msg.length() / LONG_MSG_LIMIT + 1;
    }

    /**
     * The balance check sends only the content. Like the other builders, it uses a TreeMap, which
     * keeps the parameters ordered by key.
     */
    private Map<String, String> getCheckParams(String content) {
        Map<String, String> map = new TreeMap<>();
        map.put(CONTENT, content);
        return map;
    }

    /**
     * Notice send parameters: signature, content and the phones joined with commas.
     */
    private Map<String, String> getNoticeSendParams(List<String> phones, String content, String signature) {
        Map<String, String> map = new TreeMap<>();
        map.put(SMS_SIGN, signature);
        map.put(CONTENT, content);
        map.put("to", String.join(",", phones));
        return map;
    }

    /**
     * Marketing bulk send parameters: phones joined with commas, a fixed type value, and
     * custom_params holding a JSON object with corp_id.
     */
    private Map<String, String> getSendParams(List<String> phones, String content, String corpId, String signature) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(CORP_ID, corpId);
        Map<String, String> map = new TreeMap<>();
        map.put(SMS_SIGN, signature);
        map.put(CONTENT, content);
        map.put("type", "100003");
        map.put("to", String.join(",", phones));
        map.put("custom_params", jsonObject.toJSONString());
        return map;
    }

    /**
     * Single-recipient form of getSendParams, with the same keys and a single phone in "to".
     */
    private Map<String, String> getSendOneParams(String phone, String content, String corpId, String signature) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(CORP_ID, corpId);
        Map<String, String> map = new TreeMap<>();
        map.put(SMS_SIGN, signature);
        map.put("type", "100003");
        map.put(CONTENT, content);
        map.put("to", phone);
        map.put("custom_params", jsonObject.toJSONString());
        return map;
    }

    /**
     * Notice result query, keyed by partner, remote message id and phone.
     */
    private Map<String, String> getNoticeSendInfoParams(String bjyTaskId, String phone, String partnerId) {
        Map<String, String> map = new TreeMap<>();
        map.put("partner_id", partnerId);
        map.put("msg_id", bjyTaskId);
        map.put("mobile", phone);
        return map;
    }

    /**
     * Marketing result page query. page is 1-based as callback() passes it, page_size is
     * SEND_DETAIL_LIMIT, and the current time in milliseconds is added.
     */
    private Map<String, String> getSendDetailParams(String bjyTaskId, int page, String partnerId) {
        Map<String, String> map = new TreeMap<>();
        map.put("partner_id", partnerId);
        map.put(SEND_ID, bjyTaskId);
        map.put("page", String.valueOf(page));
        map.put("page_size", String.valueOf(SEND_DETAIL_LIMIT));
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return map;
    }

    /**
     * 替换短信中的获客链接
     *
     * @param task
     * @param taskDetail
     * @param content
     * @param linkNum
     * @return
     */
    private String replaceWeworkAcquisitionLinkContent(SmsTask task, SmsTaskDetail taskDetail, String content, String linkNum) {
        log.info("replaceWeworkAcquisitionLinkContent,content:{},linkNum:{}", content, linkNum);

        //任务为空或内容为空，则不处理
        if (task == null || StringUtils.isEmpty(content)) {
            return content;
        }
        if (!content.contains(ACQUISITION_LINK_STR) && !content.contains(TEMPLATE_ACQUISITION_STR)) {
            return content;
        }

        //创建分享记录,同时获取获客链接
        String acquisitionUrl = "";
        // Creates a share record for this task, link and phone and uses its URL. When the record
        // call fails or returns no URL, the placeholders are replaced with an empty string.
        CreateShareRecordResp resp = getAcquisitionLinkShortUrl(task.getNum(), linkNum, taskDetail.getPhone());
        if (resp != null && StringUtils.isNotBlank(resp.getUrl())) {
            acquisitionUrl = resp.getUrl();
        }
        if (resp != null) {
            // The share record id goes on the detail, and sendAndSave saves it with the detail's
            // batch insert or update.
            taskDetail.setCustomerAcquisitionShareRecordId(resp.getShareRecordId());
        }
        // Removes every occurrence of domainProtocol from the URL before it is placed in the text.
        acquisitionUrl = acquisitionUrl.replace(domainProtocol, "");

        String res = content.replace(ACQUISITION_LINK_STR, acquisitionUrl);
        res = res.replace(TEMPLATE_ACQUISITION_STR, acquisitionUrl);
        log.info("replaceWeworkAcquisitionLinkContent,sendUrl:{},res:{},createShareRecordResp:{}", acquisitionUrl, res, resp);
        return res;
    }

    /**
     * 取模的方式给每一个短信模板排队分配获客链接
     *
     * @param currentIndex
     * @param linkIdsString
     * @return
     */
    public static String assignAcquisitionLink(int currentIndex, String linkIdsString) {
        if (StringUtils.isBlank(linkIdsString)) {
            return null;
        }
        List<String> linkIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(linkIdsString)) {
            try {
                // linkIdsString is parsed as a JSON array of link nums; a parse error is logged
                // and treated as having no links.
                linkIds = JacksonUtil.str2List(linkIdsString, String.class);
            } catch (IOException e) {
                log.error("assignAcquisitionLink,parse links error", e);
            }
        }
        //没有获客链接
        if (CollectionUtils.isEmpty(linkIds)) {
            return null;
        }

        //分配获客链接
        if (currentIndex >= linkIds.size()) {
            // Round robin by index: with 3 links, index 4 gives 4 % 3 = 1, the second link; an
            // index below the size is used directly.
            currentIndex = currentIndex % linkIds.size();
        }
        return linkIds.get(currentIndex);
    }

    /**
     * Registers the link for this SMS task, with the SMS foreign-key type and the task num as
     * foreign-key id, and with the add-friend config disabled.
     */
    private void saveSharePlan(String taskNum, String linkNum) {
        //保存分享计划
        SetSharePlanReq sharePlanReq = new SetSharePlanReq();
        sharePlanReq.setLinkNum(linkNum);
        sharePlanReq.setFkType(CustomerAcquisitionFkTypeEnum.SMS.getType());
        sharePlanReq.setFkId(taskNum);
        sharePlanReq.setIsAddFriendConfigEnable(0);
        scrmCustomerAcquisitionService.setSharePlan(Lists.newArrayList(sharePlanReq));
    }

    /**
     * Returns null for an empty linkNum, or when createShareRecord throws (after logging).
     * replaceWeworkAcquisitionLinkContent treats null as having no URL.
     */
    private CreateShareRecordResp getAcquisitionLinkShortUrl(String taskNum, String linkNum, String mobile) {
        if (StringUtils.isEmpty(linkNum)) {
            log.info("getAcquisitionLinkShortUrl,linkNum is empty");
            return null;
        }
        CreateShareRecordReq recordReq = new CreateShareRecordReq();
        recordReq.setCustomerAcquisitionLinkNum(linkNum);
        recordReq.setFkType(CustomerAcquisitionFkTypeEnum.SMS.getType());
        recordReq.setFkId(taskNum);
        recordReq.setMobile(mobile);
        try {
            log.info("getAcquisitionLinkShortUrl,recordReq:{}", recordReq);
            CreateShareRecordResp shareRecord = scrmCustomerAcquisitionService.createShareRecord(recordReq);
            return shareRecord;
        } catch (Exception e) {
            log.error("getAcquisitionLinkShortUrl,createShareRecord error", e);
        }
        return null;
    }

}
