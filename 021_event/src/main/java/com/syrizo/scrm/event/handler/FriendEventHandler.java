/*
 * Processes WeCom external-contact callbacks: full and half friend additions, edits, deletions by
 * either side, and failed transfers. Every handler builds a key of message type, corp, user,
 * external user and create time, then writes into the per-request ReplyContext taken from
 * ReplyContextUtil. The Init methods copy event fields into the context. The matching add handlers
 * then read the QR state from the context to tag the addition as ad, radar, acquisition, marketing
 * plan or phone add-friend, before calling the no-argument downstream services. Add and delete
 * events are also published as JSON to two Kafka topics.
 */
package com.syrizo.scrm.event.handler;

import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.wework.sdk.callback.corp.external.AddExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.AddHalfExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;
import cn.mirevo.wework.sdk.callback.corp.external.EditExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.TransferFail;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.acquisition.service.WeworkAcquisitionService;
import com.syrizo.scrm.chat.service.QualityCheckEsService;
import com.syrizo.scrm.common.dto.WeworkAddFriendEvent;
import com.syrizo.scrm.common.dto.WeworkDelFriendEvent;
import com.syrizo.scrm.common.enums.TelAddFriendStatus;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.enums.addfriend.TelAddType;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.SopTaskStatusService;
import com.syrizo.scrm.common.utils.KafkaClientUtils;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionClickRecord;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionSharePlan;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionShareRecord;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionClickRecordMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionSharePlanMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionShareRecordMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingJoin;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingJoinMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTaskDetail;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.vip.mapper.VipFriendSendRecordMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.AddContactCallbackAdService;
import com.syrizo.scrm.event.service.AttachTagService;
import com.syrizo.scrm.event.service.FriendFissionService;
import com.syrizo.scrm.event.service.FriendLogService;
import com.syrizo.scrm.event.service.RemarkService;
import com.syrizo.scrm.event.service.VipIdTranslateService;
import com.syrizo.scrm.event.service.WelcomeService;
import com.syrizo.scrm.event.utils.MsgLock;
import com.syrizo.scrm.service.MeetingCustomerInfoService;
import com.syrizo.scrm.wework.contact.service.ContactCenterService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FriendEventHandler {

    private static final Logger log = LoggerFactory.getLogger(FriendEventHandler.class);

    /**
     * Guards each callback. The handlers below return early when locked(msgKey, 30L) returns
     * false, so a repeated callback with the same key does nothing.
     */
    @Autowired
    private MsgLock msgLock;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private MarketingJoinMapper marketingJoinMapper;
    @Autowired
    private MarketingQrcodeMapper marketingQrcodeMapper;
    @Autowired
    private MarketingPlanMapper marketingPlanMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private TelAddFriendTaskDetailMapper telAddFriendTaskDetailMapper;
    @Resource
    private TelAddFriendTaskMapper telAddFriendTaskMapper;

    @Autowired
    private FriendLogService friendLogService;
    @Autowired
    private WelcomeService welcomeService;
    @Autowired
    private RemarkService remarkService;
    @Autowired
    private AttachTagService attachTagService;
    @Autowired
    private FriendFissionService friendFissionService;
    @Autowired
    private VipIdTranslateService vipIdTranslateService;
    @Autowired
    private QualityCheckEsService qualityCheckEsService;
    @Autowired
    private AddContactCallbackAdService addContactCallbackAdService;
    @Autowired
    private CustomerCenterService customerCenterService;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private ContactCenterService contactCenterService;
    @Autowired
    private CcCustomerInfoService ccCustomerInfoService;
    @Resource
    private UserMapper userMapper;
    @Autowired
    private VipFriendSendRecordMapper vipFriendSendRecordMapper;
    @Autowired
    private MeetingCustomerInfoService meetingCustomerInfoService;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private ChannelMapper channelMapper;
    @Autowired
    private WeworkCustomerAcquisitionSharePlanMapper weworkCustomerAcquisitionSharePlanMapper;
    @Autowired
    private SopTaskStatusService sopTaskStatusService;

    @Resource
    private WeworkAcquisitionService weworkAcquisitionService;

    @Resource
    private WeworkCustomerAcquisitionClickRecordMapper weworkCustomerAcquisitionClickRecordMapper;
    @Resource
    private WeworkCustomerAcquisitionShareRecordMapper weworkCustomerAcquisitionShareRecordMapper;

    /**
     * Topic names come from configuration. Add events and delete events go to separate topics.
     */
    @Value("${kafka.topic.wework_add_friend_event}")
    private String weworkAddFriendEventTopic;
    @Value("${kafka.topic.wework_del_friend_event}")
    private String weworkDelFriendEventTopic;
    /**
     * Used only by the two private senders at the end of the class. It receives the
     * fastjson-serialized event string.
     */
    @Resource
    private KafkaClientUtils kafkaClientUtils;

    /**
     * Resolves the state into channel and plan fields of the context. A blank state leaves the
     * context unchanged. A marketing QR record matching bizId, corpId and state is used first. The
     * plan-participation record is the fallback.
     */
    public void initMarketingPlan() {
        ReplyContext ctx = ReplyContextUtil.get();
        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();

        String state = ctx.getState();
        if (StringUtils.isBlank(state)) {
            return;
        }

        //扫码建立的二维码，或自动生成的通用二维码
        MarketingQrcode marketingQrcode = new MarketingQrcode();
        marketingQrcode.setBizId(bizId);
        marketingQrcode.setCorpId(corpId);
        marketingQrcode.setState(ctx.getState());
        marketingQrcode = marketingQrcodeMapper.selectOne(marketingQrcode);
        if (marketingQrcode != null) {
            ctx.setChannelId(marketingQrcode.getChannelId());
            ctx.setPlanId(marketingQrcode.getPlanId());
            ctx.setPlanGroupId(marketingQrcode.getPlanGroupId());
            // The plan counts as active here only when the QR record's isDeleted equals 0. The
            // plan checks below can still switch it off.
            ctx.setPlanActive(marketingQrcode.getIsDeleted() == 0);
        } else {
            //按二维码state查询营销计划参与记录
            MarketingJoin marketingJoin = marketingJoinMapper.queryByQrcodeState(corpId, state);
            if (marketingJoin != null) {
                ctx.setChannelId(marketingJoin.getChannelId());
                ctx.setPlanId(marketingJoin.getPlanId());
                ctx.setPlanGroupId(-1L);
                ctx.setPlanActive(true);
                ctx.setPContactId(marketingJoin.getContactId());
            }
        }

        // Runs for either source whenever a plan id was found. It copies the plan's name, number,
        // type and draft, deleted and enabled flags into the context.
        if (ctx.getPlanId() != null) {
            MarketingPlan marketingPlan = marketingPlanMapper.selectByPrimaryKey(ctx.getPlanId());
            if (marketingPlan != null) {
                ctx.setPlanName(marketingPlan.getName());
                ctx.setPlanNum(marketingPlan.getNum());
                ctx.setPlanType(marketingPlan.getType());

                ctx.setIsFissionDraft(marketingPlan.getIsDraft());
                ctx.setIsFissionDeleted(marketingPlan.getIsDeleted());
                ctx.setIsFissionEnabled(marketingPlan.getIsEnabled());

                // When the plan has reached its end time or has no reward left, the addition is
                // marked inactive and the fission as ended.
                if (friendFissionService.isMarketingEndTime(marketingPlan) || friendFissionService.isMarketingNoReward()) {
                    //到达活动结束时间或没有奖励时，结束活动
                    if (marketingPlan.getStatus() == 1) {
                        marketingPlan.setStatus(2);
                        marketingPlan.setUpdateTime(new Date());
                        marketingPlanMapper.updateByPrimaryKeySelective(marketingPlan);
                    }
                    ctx.setPlanActive(false);
                    ctx.setFissionEnd(true);
                }
            }
            // This check runs after the end-time step, so a plan just moved to status 2 is caught
            // here too. A missing plan, a draft, a deleted or disabled plan, or status 2 each
            // makes the context inactive.
            if (marketingPlan == null ||
                    marketingPlan.getIsDraft() == 1 ||
                    marketingPlan.getIsDeleted() == 1 ||
                    marketingPlan.getIsEnabled() == 0 ||
                    marketingPlan.getStatus() == 2) {
                ctx.setPlanActive(false);
            }
        }
    }

    /**
     * Marks the addition as coming from an ad QR code when the state starts with "AD_". For
     * example, state "AD_9" sets adQrcode. Any other state leaves the flag as it was.
     */
    public void initAdQrcode() {
        ReplyContext ctx = ReplyContextUtil.get();
        log.info("initAdQrcode,ctx:{}", ctx);
        String state = ctx.getState();
        if (StringUtils.isNotBlank(state) && state.startsWith("AD_")) {
            ctx.setAdQrcode(true);
        }
    }

    /**
     * Same pattern as the ad check, using the "RD_" prefix for radar links.
     */
    public void initRadar() {
        ReplyContext ctx = ReplyContextUtil.get();
        String state = ctx.getState();
        if(StringUtils.isNotBlank(state) && state.startsWith("RD_")){
            ctx.setRadar(true);
        }
    }

    /**
     * Handles two state forms. "CA_" states name a click record, which points to a share record.
     * "CS_" states name a share record directly. Other non-blank states change nothing.
     */
    public void initWeworkCustomerAcquisition() {
        ReplyContext ctx = ReplyContextUtil.get();
        String state = ctx.getState();
        if(StringUtils.isBlank(state)){
            log.warn("init wework customer acquisition state is blank");
            return;
        }

        WeworkCustomerAcquisitionShareRecord shareRecord = null;
        if(state.startsWith("CA_")){
            // The flag is set before any lookup. A state with a "CA_" prefix marks the addition as
            // acquisition even when no click record is found. The add handlers then skip
            // marketing-plan and phone-task resolution.
            ctx.setWeworkCustomerAcquisition(true);

            // replaceAll removes every occurrence of "CA_", not only the prefix. For example,
            // "CA_x1" gives click number "x1".
            String clickNum = state.replaceAll("CA_", StringUtils.EMPTY);

            WeworkCustomerAcquisitionClickRecord select = new WeworkCustomerAcquisitionClickRecord();
            select.setNum(clickNum);
            WeworkCustomerAcquisitionClickRecord acquisitionClickRecord = weworkCustomerAcquisitionClickRecordMapper.selectOne(select);
            if(acquisitionClickRecord == null){
                log.warn("acquisitionClickRecord is null");
                return;
            }

            shareRecord = weworkCustomerAcquisitionShareRecordMapper.selectByPrimaryKey(acquisitionClickRecord.getCustomerAcquisitionShareRecordId());
        }else if(state.startsWith("CS_")){
            ctx.setWeworkCustomerAcquisition(true);

            String shareNum = state.replaceAll("CS_", StringUtils.EMPTY);

            WeworkCustomerAcquisitionShareRecord share = new WeworkCustomerAcquisitionShareRecord();
            share.setNum(shareNum);
            shareRecord = weworkCustomerAcquisitionShareRecordMapper.selectOne(share);
        }


        // The channel is taken from the share plan only when the share record exists, its fkId is
        // set, and the plan row is found. Otherwise the channel already in the context is kept.
        if (shareRecord != null && shareRecord.getFkId() != null) {
            WeworkCustomerAcquisitionSharePlan sharePlan = weworkCustomerAcquisitionSharePlanMapper.selectByPrimaryKey(shareRecord.getCustomerAcquisitionSharePlanId());
            if (sharePlan != null) {
                ctx.setChannelId(sharePlan.getChannelId());
            }
        }
    }

    /**
     * 处理电话批量加好友
     */
    public void initTelAddFriend() {
        //带state的加好友不在此处处理
        ReplyContext replyContext = ReplyContextUtil.get();
        String state = replyContext.getState();
        // States with any content are handled by the QR-based methods, so only additions without a
        // state are matched against phone tasks.
        if (StringUtils.isNotEmpty(state)) {
            return;
        }
        String corpId = replyContext.getCorpId();
        Long bizId = replyContext.getBizId();
        String weworkUserNum = replyContext.getWeworkUserNum();
        String contactId = replyContext.getContactId();
        // The mobile comes from the stored contact row. Without a contact or a mobile, no task can
        // be matched and the method returns.
        WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(bizId, corpId, contactId);
        String mobile = weworkContact == null ? null : weworkContact.getMobile();
        if (StringUtils.isEmpty(mobile)) {//未查询到手机号
            log.warn("根据corpId:{},contactId:{}未查询到手机号", corpId, contactId);
            return;
        }
        // Finds task details by corp, user number and phone number. One phone number can match
        // several tasks.
        List<TelAddFriendTaskDetail> telAddFriendTaskDetails = telAddFriendTaskDetailMapper.selectByCorpIdWeworkUserNumAndTel(corpId, weworkUserNum, mobile);
        if (CollectionUtils.isEmpty(telAddFriendTaskDetails)) {//未查询到加好友任务
            log.info("根据corpId:{}, weworkUserNum:{}, tel:{}未查询到手机号加好友任务", corpId, weworkUserNum, mobile);
            return;
        }
        TelAddFriendTaskDetail taskDetail = null;
        // Every detail that is not expired is marked SUCCESS and saved. taskDetail ends up as the
        // last such detail. For example, with details [expired, A, B], both A and B are updated
        // and B's id and task number go into the context.
        for (TelAddFriendTaskDetail detail : telAddFriendTaskDetails) {
            if (TelAddFriendStatus.EXPIRE.getStatus() == detail.getStatus()) {
                log.info("detail.num:{}已过期", detail.getNum());
                continue;
            }
            taskDetail = detail;
            detail.setStatus(TelAddFriendStatus.SUCCESS.getStatus());
            detail.setAddSuccessTime(new Date());
            detail.setContactId(contactId);
            // The status was just set to SUCCESS, so this branch depends on the contact id and
            // userDigitId being non-blank. When the relation row for that user and contact is
            // found, its add time replaces the current time.
            if (detail.getStatus() == TelAddFriendStatus.SUCCESS.getStatus() && StringUtils.isNotBlank(detail.getContactId()) && StringUtils.isNotBlank(detail.getUserDigitId())) {
                WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByDigitId(detail.getUserDigitId());
                if (weworkUser != null) {
                    WeworkContactRelation weworkContactRelation = weworkContactRelationMapper.queryWeworkContactDetail(detail.getCorpId(), weworkUser.getWeworkUserId(), detail.getContactId(), YnEnum.NO.getValue());
                    if (weworkContactRelation != null) {
                        detail.setAddSuccessTime(weworkContactRelation.getAddTime());
                    }
                }
            }
            detail.setUpdateTime(new Date());
            telAddFriendTaskDetailMapper.updateByPrimaryKey(detail);
            // The task is loaded again for each detail. A SOP success message goes out for every
            // updated detail whose task exists.
            TelAddFriendTask task = telAddFriendTaskMapper.selectByNum(taskDetail.getTaskNum());
            if (task != null) {
                // sop任务加好友跟踪结果
                sopTaskStatusService.sendSopTaskStatusMsg(task.getId(), taskDetail.getId(), SopTaskType.TEL_ADD_FRIEND,
                        detail.getTel(), TaskRunStatusEnum.SUCCESS.getStatus(), null, null);
            }
            // Details created by a batch request also mark the matching VIP send record as
            // successful, using the SUCCESS description.
            if (StringUtils.isNotBlank(detail.getRequestId())) {//批量加好友
                log.info("initTelAddFriend detailId:{}, requestId:{}", detail.getId(), detail.getRequestId());
                vipFriendSendRecordMapper.updateSuccessByRequestId(bizId, detail.getRequestId(), new Date(), TelAddFriendStatus.SUCCESS.getDesc());
            }
        }
        // Every detail was expired, so the context stays unmarked and no customer data is written.
        if (taskDetail == null) {
            return;
        }
        replyContext.setTelAddFriend(true);
        replyContext.setMobile(mobile);
        replyContext.setTaskDetailId(taskDetail.getId());
        replyContext.setTelAddFriendTaskNum(taskDetail.getTaskNum());
        String customerNum = weworkContact.getCustomerNum();
        TelAddFriendTask telAddFriendTask = telAddFriendTaskMapper.selectByNum(taskDetail.getTaskNum());
        String taskName = telAddFriendTask == null ? null : telAddFriendTask.getTaskName();
        String taskNum = taskDetail.getTaskNum();
        replyContext.setTelAddFriendTaskName(taskName);
        Integer taskAddType = taskDetail.getAddType();
        String channelStr = (telAddFriendTask == null) ? null : telAddFriendTask.getChannelNums();
        // The whole channelNums string is passed to getIdByNum, even if it holds several
        // comma-separated numbers.
        if (StringUtils.isNotBlank(channelStr)) {
            replyContext.setChannelId(channelMapper.getIdByNum(bizId, channelStr));
        }
        // Runs on the common fork-join pool after the handler returns. It uses only values
        // captured beforehand (ids, contact, task), so failures inside it never reach the callback
        // flow.
        CompletableFuture.runAsync(() -> {
            // The mobile is always saved to the customer center under the batch-add-friend module,
            // together with the task number and name.
            customerCenterService.saveAddMobile(bizId, customerNum, mobile, ModuleType.BATCH_ADD_FRIEND.getCode(), taskNum, taskName);
            //如果来自线索，则不再添加手机号到线索
            if (Objects.nonNull(taskAddType) && taskAddType.equals(TelAddType.LEADS.getValue())) {
                return;
            }
            CustomerDetailResp detailResp = ccCustomerInfoService.queryCustomerDetail(bizId, customerNum);
            log.info("添加手机号微信好友成功,将手机号添加到线索");
            ModMobileReq modMobileReq = new ModMobileReq();
            modMobileReq.setBizId(bizId);
            modMobileReq.setCustomerNum(customerNum);
            modMobileReq.setName(weworkContact.getName());
            // Mobile1 is copied from the customer's current detail record, as returned by
            // queryCustomerDetail.
            modMobileReq.setMobile1(detailResp.getMobile1());
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
            if (Objects.nonNull(weworkUser)) {
                //用户业务域ByUserId
                Long userId = userMapper.getUserIdByWeworkUserId(bizId, weworkUser.getWeworkUserId());
                modMobileReq.setUserId(userId);
                modMobileReq.setWeworkUserNum(weworkUser.getNum());
            }
            String channelNums = (Objects.nonNull(telAddFriendTask)) ? telAddFriendTask.getChannelNums() : null;
            if (StringUtils.isNotBlank(channelNums)) {
                // findAny takes one entry of the comma-separated channel numbers. When there is
                // more than one, no particular entry is promised.
                String channelNum = Arrays.stream(channelNums.split(",")).findAny().orElse(null);
                modMobileReq.setChannelId(channelNum);
            }
            ccCustomerInfoService.modCustomerMobiles(modMobileReq);
        });
    }

    /**
     * Fills the context for a full friend addition without taking the lock. The state, welcome
     * code and contact id it sets are what onAddExternalContact and the init methods read. The key
     * format matches the add handler. For example, type "t", corp "c", user "u", external "e" and
     * time 5 give "t:c:u:e:5".
     */
    public void onAddExternalInit(AddExternalContact event) {
        ReplyContext ctx = ReplyContextUtil.get();

        String corpId = ctx.getCorpId();
        String msgType = ctx.getMsgType();

        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();

        Long timestamp = event.getCreateTime();
        String msgKey = msgType + ":" + corpId + ":" + userId + ":" + externalUserId + ":" + timestamp;

        // When no WeCom user row matches corp and user id, the user number and name stay unset.
        // The Kafka add event then carries them as null.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId,userId);
        if(Objects.nonNull(weworkUser)){
            String weworkUserNum = weworkUser.getNum();
            String weworkUserName = weworkUser.getName();

            ctx.setWeworkUserNum(weworkUserNum);
            ctx.setWeworkUserName(weworkUserName);
        }

        ctx.setMsgKey(msgKey);
        ctx.setWeworkUserId(userId);
        ctx.setContactId(externalUserId);
        // The callback time is in seconds, so it is multiplied by 1000 for Date. For example, 5
        // becomes 5000 ms.
        ctx.setTimestamp(new Date(timestamp * 1000));

        ctx.setState(event.getState());
        ctx.setWelcomeCode(event.getWelcomeCode());
    }

    /**
     * Context fill for a pending (half) external contact. It matches onAddExternalInit field for
     * field, including the unlocked key construction.
     */
    public void onAddHalfExternalInit(AddHalfExternalContact event) {
        ReplyContext ctx = ReplyContextUtil.get();

        String corpId = ctx.getCorpId();
        String msgType = ctx.getMsgType();

        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();

        Long timestamp = event.getCreateTime();
        String msgKey = msgType + ":" + corpId + ":" + userId + ":" + externalUserId + ":" + timestamp;

        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId,userId);
        if(Objects.nonNull(weworkUser)){
            String weworkUserNum = weworkUser.getNum();
            String weworkUserName = weworkUser.getName();
            ctx.setWeworkUserNum(weworkUserNum);
            ctx.setWeworkUserName(weworkUserName);
        }

        ctx.setMsgKey(msgKey);
        ctx.setWeworkUserId(userId);
        ctx.setContactId(externalUserId);
        ctx.setTimestamp(new Date(timestamp * 1000));

        ctx.setState(event.getState());
        ctx.setWelcomeCode(event.getWelcomeCode());
    }

    /**
     * Main path for a full friend addition. It depends on the context already holding the state,
     * contact id and user fields set by onAddExternalInit.
     */
    public void onAddExternalContact(AddExternalContact event) {
        ReplyContext ctx = ReplyContextUtil.get();

        String corpId = ctx.getCorpId();
        String msgType = ctx.getMsgType();

        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();

        Long timestamp = event.getCreateTime();
        String msgKey = msgType + ":" + corpId + ":" + userId + ":" + externalUserId + ":" + timestamp;
        // Rebuilds the same key as the init step. If the lock is not obtained, nothing further
        // runs, including the friend log.
        if (!msgLock.locked(msgKey, 30L)) {
            log.info("Not locked, msgKey={}", msgKey);
            return;
        }
        // Stops when friendLogService reports the addition as already recorded. The lock alone
        // does not cover callbacks whose create time differs.
        if (friendLogService.isExist()) {
            return;
        }

        // The three prefix checks run first. Marketing-plan and phone-task matching run only when
        // none of them applies, so a prefixed state never reaches a phone task.
        initAdQrcode();
        initRadar();
        initWeworkCustomerAcquisition();
        if (!ctx.isAdQrcode() && !ctx.isRadar() && !ctx.isWeworkCustomerAcquisition()) {
            initMarketingPlan();
            initTelAddFriend();
        }

        // These calls are not wrapped. An exception from any of them ends the handler before the
        // Kafka event and the friend log.
        remarkService.onAddExternalContact();
        attachTagService.onAddExternalContact();
        friendFissionService.incrInviteCount();
        addContactCallbackAdService.callbackEventToAd();

        // Failures in the applet callback, the acquisition records and the Kafka send are caught
        // and logged. Processing continues, so the friend log is still written.
        try {
            addContactCallbackAdService.callbackEventToMarketingMaterialApplet();
        } catch (Exception e) {
            log.error("addContactCallbackAdService callbackEventToMarketingMaterialApplet error", e);
        }

        vipIdTranslateService.onAddExternalContact();

        try {
            weworkAcquisitionService.saveAcquisitionJoinRecord();
            weworkAcquisitionService.addFriendCallback(ctx);
        } catch (Exception e) {
            log.error("weworkAcquisitionService,addFriendCallback error", e);
        }

        try {
            sendWeworkAddFriendEventMessage();
        } catch (Exception e) {
            log.error("onAddExternalContact,sendWeworkAddFriendEventMessage error", e);
        }

        //记录好友添加
        friendLogService.onAddExternalContact();

        //好友增加之后，会议客户画像更新
        CompletableFuture.runAsync(() -> meetingCustomerInfoService.syncMeetingCustomerInfoByContactId(ctx.getBizId(), externalUserId));
    }

    //"待确认添加的非好友关系"事件
    public void onAddHalfExternalContact(AddHalfExternalContact event) {
        ReplyContext ctx = ReplyContextUtil.get();

        String corpId = ctx.getCorpId();
        String msgType = ctx.getMsgType();

        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();

        Long timestamp = event.getCreateTime();
        String msgKey = msgType + ":" + corpId + ":" + userId + ":" + externalUserId + ":" + timestamp;
        if (!msgLock.locked(msgKey, 30L)) {
            log.info("Not locked, msgKey={}", msgKey);
            return;
        }

        initAdQrcode();
        initRadar();
        initWeworkCustomerAcquisition();
        if (!ctx.isAdQrcode() && !ctx.isRadar() && !ctx.isWeworkCustomerAcquisition()) {
            initMarketingPlan();
            initTelAddFriend();
        }

        remarkService.onAddExternalContact();
        attachTagService.onAddExternalContact();
        friendFissionService.incrInviteCount();
        addContactCallbackAdService.callbackEventToAd();

        try {
            addContactCallbackAdService.callbackEventToMarketingMaterialApplet();
        } catch (Exception e) {
            log.error("addContactCallbackAdService callbackEventToMarketingMaterialApplet error", e);
        }

        vipIdTranslateService.onAddExternalContact();

        try {
            weworkAcquisitionService.addFriendCallback(ctx);
        } catch (Exception e) {
            log.error("weworkAcquisitionService,addFriendCallback error", e);
        }

        try {
            sendWeworkAddFriendEventMessage();
        } catch (Exception e) {
            log.error("onAddHalfExternalContact,sendWeworkAddFriendEventMessage error", e);
        }

        //记录好友添加
        friendLogService.onAddExternalContact();
    }

    /**
     * Only fills the context for an edit event after taking the lock. The user number is looked up
     * by corp and user id and may be null.
     */
    public void onEditExternalContact(EditExternalContact event) {
        ReplyContext ctx = ReplyContextUtil.get();

        String corpId = ctx.getCorpId();
        String msgType = ctx.getMsgType();

        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();

        Long timestamp = event.getCreateTime();
        String msgKey = msgType + ":" + corpId + ":" + userId + ":" + externalUserId + ":" + timestamp;
        if (!msgLock.locked(msgKey, 30L)) {
            log.info("Not locked, msgKey={}", msgKey);
            return;
        }
        String weworkUserNum = weworkUserMapper.getNumByCorpIdAndWeworkUserId(corpId, userId);

        ctx.setMsgKey(msgKey);
        ctx.setWeworkUserId(userId);
        ctx.setWeworkUserNum(weworkUserNum);
        ctx.setContactId(externalUserId);
        ctx.setTimestamp(new Date(timestamp * 1000));
    }

    /**
     * Fills the context, then records the deletion in the friend log and passes the event to the
     * quality-check index. The Kafka send comes last, and its errors are only logged.
     */
    public void onDelExternalContact(DelExternalContact event) {
        ReplyContext ctx = ReplyContextUtil.get();

        String corpId = ctx.getCorpId();
        String msgType = ctx.getMsgType();

        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();

        Long timestamp = event.getCreateTime();
        String msgKey = msgType + ":" + corpId + ":" + userId + ":" + externalUserId + ":" + timestamp;
        if (!msgLock.locked(msgKey, 30L)) {
            log.info("Not locked, msgKey={}", msgKey);
            return;
        }
        String weworkUserNum = weworkUserMapper.getNumByCorpIdAndWeworkUserId(corpId, userId);

        ctx.setMsgKey(msgKey);
        ctx.setWeworkUserId(userId);
        ctx.setWeworkUserNum(weworkUserNum);
        ctx.setContactId(externalUserId);
        ctx.setTimestamp(new Date(timestamp * 1000));

        //记录好友删除
        friendLogService.onDelExternalContact();
        qualityCheckEsService.handleDelContact(event);
        try {
            // The deletion time is built from the event's create time in seconds. It is not taken
            // from the context.
            sendWeworkDelFriendEventMessage(userId, externalUserId, new Date(timestamp * 1000));
        } catch (Exception e) {
            log.error("onDelExternalContact,sendWeworkDelFriendEventMessage error", e);
        }
    }

    /**
     * Handles the customer deleting the staff member. The fission service runs its own deletion
     * logic and the quality check uses handleDelByContact. The same delete event is sent to Kafka,
     * but no friend-log entry is written here.
     */
    public void onDelFollowUser(DelFollowUser event) {
        ReplyContext ctx = ReplyContextUtil.get();

        String corpId = ctx.getCorpId();
        String msgType = ctx.getMsgType();

        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();

        Long timestamp = event.getCreateTime();
        String msgKey = msgType + ":" + corpId + ":" + userId + ":" + externalUserId + ":" + timestamp;
        if (!msgLock.locked(msgKey, 30L)) {
            log.info("Not locked, msgKey={}", msgKey);
            return;
        }
        String weworkUserNum = weworkUserMapper.getNumByCorpIdAndWeworkUserId(corpId, userId);


        ctx.setMsgKey(msgKey);
        ctx.setWeworkUserId(userId);
        ctx.setWeworkUserNum(weworkUserNum);
        ctx.setContactId(externalUserId);
        ctx.setTimestamp(new Date(timestamp * 1000));

        friendFissionService.onDelFollowUser();
        qualityCheckEsService.handleDelByContact(event);

        try {
            sendWeworkDelFriendEventMessage(userId, externalUserId, new Date(timestamp * 1000));
        } catch (Exception e) {
            log.error("onDelExternalContact,sendWeworkDelFriendEventMessage error", e);
        }
    }

    /**
     * A failed transfer only takes the lock and fills the context. No service is called.
     */
    public void onTransferFail(TransferFail event) {
        ReplyContext ctx = ReplyContextUtil.get();

        String corpId = ctx.getCorpId();
        String msgType = ctx.getMsgType();

        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();

        Long timestamp = event.getCreateTime();
        String msgKey = msgType + ":" + corpId + ":" + userId + ":" + externalUserId + ":" + timestamp;
        if (!msgLock.locked(msgKey, 30L)) {
            log.info("Not locked, msgKey={}", msgKey);
            return;
        }
        String weworkUserNum = weworkUserMapper.getNumByCorpIdAndWeworkUserId(corpId, userId);

        ctx.setMsgKey(msgKey);
        ctx.setWeworkUserId(userId);
        ctx.setWeworkUserNum(weworkUserNum);
        ctx.setContactId(externalUserId);
        ctx.setTimestamp(new Date(timestamp * 1000));
    }

    /**
     * 发送企业微信新增好友事件
     */
    private void sendWeworkAddFriendEventMessage() {
        ReplyContext ctx = ReplyContextUtil.get();

        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        String contactId = ctx.getContactId();

        WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(bizId, corpId, contactId);
        if (weworkContact == null) {
            log.info("sendWeworkAddFriendEventMessage contact is null");
            return;
        }

        WeworkAddFriendEvent event = new WeworkAddFriendEvent();
        event.setBizId(bizId);
        event.setCorpId(corpId);
        event.setState(ctx.getState());

        event.setContactId(contactId);
        event.setUnionId(weworkContact.getUnionid());
        event.setNickName(weworkContact.getName());
        event.setAvatar(weworkContact.getAvatar());
        event.setGender(weworkContact.getGender());
        event.setMobile(weworkContact.getMobile());

        event.setWeworkUserId(ctx.getWeworkUserId());
        event.setWeworkUserName(ctx.getWeworkUserName());
        event.setWeworkUserNum(ctx.getWeworkUserNum());

        Date addFriendTime = ctx.getTimestamp();
        // Falls back to the current time when the context has no timestamp.
        if(addFriendTime == null){
            addFriendTime = new Date();
        }
        event.setAddFriendTime(addFriendTime);

        String eventString = JSONObject.toJSONString(event);
        log.info("sendWeworkAddFriendEventMessage,event:{}", eventString);
        kafkaClientUtils.sendMessage(weworkAddFriendEventTopic, eventString);
    }

    /**
     * 发送企业微信删除好友事件
     */
    private void sendWeworkDelFriendEventMessage(String userId, String contactId, Date delTime) {
        ReplyContext ctx = ReplyContextUtil.get();

        WeworkDelFriendEvent event = new WeworkDelFriendEvent();
        event.setCorpId(ctx.getCorpId());
        event.setBizId(ctx.getBizId());
        event.setWeworkUserId(userId);
        event.setContactId(contactId);
        event.setDelFriendTime(delTime);
        event.setWeworkUserNum(ctx.getWeworkUserNum());

        String eventString = JSONObject.toJSONString(event);
        log.info("sendWeworkDelFriendEventMessage,event:{}", eventString);
        kafkaClientUtils.sendMessage(weworkDelFriendEventTopic, eventString);
    }
}
