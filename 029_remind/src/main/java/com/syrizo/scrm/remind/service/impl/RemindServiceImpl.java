/*
 * Stores and delivers enterprise WeChat reminders of two kinds. Meeting and business reminders are
 * a QyRemind header with one QyRemindDetail per recipient and send time. addRemind, modRemind and
 * disableRemind maintain them. qyRemind, called per corp, fills each due detail's placeholders,
 * sends a text message through the agent client and flags the successful details as sent. SOP
 * reminders are rows keyed by a main number and a user: sopRemindTask puts one job per business on
 * a fixed thread pool, and each job sends messages, writes in-site notices and updates send status
 * in chunks of 100 main numbers.
 */
package com.syrizo.scrm.remind.service.impl;

import cn.mirevo.wework.sdk.api.AgentClient;
import cn.mirevo.wework.sdk.entity.agent.SendMsgResult;
import cn.mirevo.wework.sdk.entity.agent.msg.NewsMsg;
import cn.mirevo.wework.sdk.entity.agent.msg.TextMsg;
import cn.mirevo.wework.sdk.entity.msg.Article;
import cn.mirevo.wework.sdk.entity.msg.News;
import cn.mirevo.wework.sdk.entity.msg.Text;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.enums.NoticeType;
import com.syrizo.scrm.common.enums.sop.SopRemindType;
import com.syrizo.scrm.common.service.ParamEncryService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.marketing.entity.SopRemind;
import com.syrizo.scrm.dal.marketing.mapper.SopRemindMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.remind.entity.QyRemind;
import com.syrizo.scrm.dal.remind.entity.QyRemindDetail;
import com.syrizo.scrm.dal.remind.mapper.QyRemindDetailMapper;
import com.syrizo.scrm.dal.remind.mapper.QyRemindMapper;
import com.syrizo.scrm.dal.system.entity.Notice;
import com.syrizo.scrm.dal.system.mapper.NoticeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.dto.req.AddSopRemindDto;
import com.syrizo.scrm.remind.dto.req.DelSopRemindDto;
import com.syrizo.scrm.remind.dto.req.DisableRemindReqDto;
import com.syrizo.scrm.remind.dto.req.ModRemindReqDto;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;
import com.syrizo.scrm.remind.dto.req.RemindUserListReqDto;
import com.syrizo.scrm.remind.dto.resp.RemindUserRespDto;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.token.service.CustomizedTokenService;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no per-request state; apart from injected mappers and clients, its only instance state is
 * the SOP thread pool.
 */
@Service
public class RemindServiceImpl implements RemindService {

    private final static Logger log = LoggerFactory.getLogger(RemindServiceImpl.class);

    @Autowired
    private QyRemindMapper remindMapper;

    @Autowired
    private QyRemindDetailMapper remindDetailMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private MeetingMapper meetingMapper;

    /**
     * Sends messages to corp members; sendMsg, asyncSendMsg and sendNewMsg all go through it.
     */
    @Autowired
    private AgentClient agentClient;

    /**
     * Supplies the application agent id of a corp; each send method looks it up again rather than
     * keeping it here.
     */
    @Autowired
    private CustomizedTokenService tokenService;

    /**
     * Produces the encrypted value that qyRemind puts into live meeting links.
     */
    @Autowired
    private ParamEncryService paramEncryService;

    /**
     * Gives each new SOP reminder row and each notice row its num.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private SopRemindMapper sopRemindMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    /**
     * The two property values are joined with nothing between them, so the protocol value must
     * carry its own separator. The result is the {0} prefix of SOP_NO_TEMPLATE.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String scrmManagerHost;

    @Autowired
    private NoticeMapper noticeMapper;

    /**
     * MessageFormat pattern for the customer list link added to SOP messages: {0} is
     * scrmManagerHost, {1} the main number and {2} the user id. It contains no single quotes,
     * which MessageFormat would treat as escapes.
     */
    private static final String SOP_NO_TEMPLATE = " <a href=\"{0}/sopRemind?mainNum={1}&userId={2}\">>>客户名单</a>";

    /**
     * sop提醒任务线程池
     */
    private final ExecutorService executeService = new ThreadPoolExecutor(3, 3,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(128),
            new NamedThreadFactory("sopRemindTask"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Registers the SOP pool with the monitor once the bean is built. The pool has exactly three
     * threads and a 128-slot queue. When the queue is full, CallerRunsPolicy makes the submitting
     * thread run the job itself, so sopRemindTask slows down instead of dropping a business.
     */
    @PostConstruct
    public void init(){
        ThreadPoolMonitorUtils.addToMonitor(executeService);
    }
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addRemind(AddRemindReqDto reqDto) {
        log.info("qyRemind addRemind get userID = #{}, and bizId = #{}, and corpId = #{}", reqDto.getOperatorId(), reqDto.getBizId(), reqDto.getCorpId());
        log.info("reqDto : {}", reqDto.toString());
        //参数检验
        reqDto.validate();
        // With no details nothing is written, so a header is never stored without recipients.
        // modRemind depends on this to turn an empty list into a plain removal.
        if(CollectionUtils.isEmpty(reqDto.getRemindDetailReqDtos())) {
            return;
        }
        //记录添加
        QyRemind remind = new QyRemind();
        remind.setContent(reqDto.getContent());
        remind.setBizType(reqDto.getBizType());
        remind.setRemindType(reqDto.getRemindType());
        // Status 1 marks an active reminder; qyRemind skips headers whose status is above 1.
        remind.setStatus(1);
        remind.setFkId(reqDto.getFkId());
        remind.setFkIdStr(reqDto.getFkIdStr());
        remind.setFkCreateBy(reqDto.getFkCreateBy());
        remind.setBizId(reqDto.getBizId());
        remind.setCorpId(reqDto.getCorpId());
        remind.setCreateTime(new Date());
        remind.setCreateBy(reqDto.getOperatorId());
        remind.setMeetingType(reqDto.getMeetingType());
        // Every detail copies the header's id after this insert, so insertSelective must fill the
        // id onto the object.
        remindMapper.insertSelective(remind);

        if(reqDto.getRemindDetailReqDtos().size() > 0){
            //明细记录添加
            List<QyRemindDetail> details = Lists.newArrayList();
            // Example: entries for users U1 and U2 give one header row and two detail rows that
            // share its id. Both rows start with isSend false and keep their own send time.
            for (RemindDetailReqDto detailReqDto : reqDto.getRemindDetailReqDtos()) {
                QyRemindDetail detail = new QyRemindDetail();
                detail.setRemindId(remind.getId());
                detail.setWeworkUserNum(detailReqDto.getWeworkUserNum());
                detail.setSendtime(detailReqDto.getSendTime());
                // New details start unsent; after a successful send, qyRemind sets the flag
                // through updateIsSendById.
                detail.setIsSend(false);
                detail.setBizId(reqDto.getBizId());
                detail.setCorpId(reqDto.getCorpId());
                detail.setCreateBy(reqDto.getOperatorId());
                detail.setCreateTime(new Date());
                detail.setExtraParam(detailReqDto.getExtraParam());
                detail.setExtraType(detailReqDto.getExtraType());
                detail.setBizType(reqDto.getBizType());
                detail.setFkId(reqDto.getFkId());
                detail.setFkIdStr(reqDto.getFkIdStr());
                detail.setMeetingType(reqDto.getMeetingType());
                details.add(detail);
            }
            // One batch insert. With rollback for any exception, the header and its details are
            // stored together or not at all.
            remindDetailMapper.insertRemindDetails(details);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modRemind(ModRemindReqDto reqDto) {
        // Operator, business and corp come from the logged-in user, not from the request as in
        // addRemind.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("qyRemind modRemind get userID = #{}, and bizId = #{}, and corpId = #{}", userInfo.getId(), userInfo.getBizId(), userInfo.getCorpId());
        reqDto.validate();
        // The lookup passes null for the string foreign key, so it matches on fkId and bizType
        // only.
        QyRemind remind = remindMapper.queryRemindByFKid(reqDto.getFkId(), null, reqDto.getBizType());
        //记录软删除
        if(Objects.nonNull(remind)) {
            // The existing header and its details are soft-deleted before anything is added, so an
            // edit replaces the whole recipient list instead of merging with it.
            remindMapper.delRemind(reqDto.getFkId(), null, reqDto.getBizType());
            //记录软删除
            remindDetailMapper.delRemindDetail(remind.getId(), userInfo.getBizId());
        }

        // An empty detail list only removes the reminder; nothing new is added.
        if(CollectionUtils.isEmpty(reqDto.getRemindDetailReqDtos())) {
            return;
        }
        // 添加提醒配置
        AddRemindReqDto addRemindReqDto = new AddRemindReqDto();
        // BeanUtils copies same-named properties, then the user context overwrites operator, biz
        // and corp. addRemind is called on this, so it runs inside this method's transaction, and
        // a failed insert also rolls back the deletes above.
        BeanUtils.copyProperties(reqDto, addRemindReqDto);
        addRemindReqDto.setOperatorId(userInfo.getId());
        addRemindReqDto.setBizId(userInfo.getBizId());
        addRemindReqDto.setCorpId(userInfo.getCorpId());
        this.addRemind(addRemindReqDto);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void disableRemind(DisableRemindReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("qyRemind disableRemind get userID = #{}, and bizId = #{}, and corpId = #{}", userInfo.getId(), userInfo.getBizId(), userInfo.getCorpId());
        reqDto.validate();
        // Disabling updates the header through disableRemind and soft-deletes the details the same
        // way modRemind does.
        QyRemind remind = remindMapper.queryRemindByFKid(reqDto.getFkId(), null, reqDto.getBizType());
        //记录禁用
        if(Objects.nonNull(remind)) {
            remindMapper.disableRemind(reqDto.getFkId(), null, reqDto.getBizType());
            //记录软删除
            remindDetailMapper.delRemindDetail(remind.getId(), userInfo.getBizId());
        }
    }

    @Override
    public List<RemindUserRespDto> getRemindWeworkUserList(RemindUserListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("qyRemind disableRemind get userID = #{}, and bizId = #{}, and corpId = #{}", userInfo.getId(), userInfo.getBizId(), userInfo.getCorpId());
        reqDto.validateParam();
        // Looks the reminder up by meeting id; when none exists the method returns null, not an
        // empty list.
        QyRemind remind = remindMapper.getRemind(reqDto.getMeetingId());
        if(Objects.isNull(remind)) {
            log.info("getRemindWeworkUserList remind is null");
            return null;
        }
        List<RemindUserRespDto> respDtos = Lists.newArrayList();
        List<QyRemindDetail> details = remindDetailMapper.getRemindDetail(remind.getId(), userInfo.getBizId());
        // Remind type 2 gives one entry per distinct user, marked 1 if any of that user's details
        // was sent. Example: details (A, sent), (A, unsent) and (B, unsent) give A as 1 and B as
        // 0. Entries follow HashSet order, so their order is not stable.
        if(remind.getRemindType() == 2) {
            Set<String> allWeworkusers = details.stream().map(QyRemindDetail::getWeworkUserNum).collect(Collectors.toSet());
            List<QyRemindDetail> hasSendWeworkUserDetails = details.stream().filter(QyRemindDetail::getIsSend).collect(Collectors.toList());
            Set<String> hasSendWeworkUsers = hasSendWeworkUserDetails.stream().map(QyRemindDetail::getWeworkUserNum).collect(Collectors.toSet());
            allWeworkusers.forEach(weworkUserNum -> {
                RemindUserRespDto respDto = new RemindUserRespDto(reqDto.getMeetingId(), weworkUserNum, hasSendWeworkUsers.contains(weworkUserNum) ? 1 : 0);
                respDtos.add(respDto);
            });
        } else {
            // Other types give one entry per detail row, so a user with several send times appears
            // several times.
            details.forEach(detail -> {
                RemindUserRespDto respDto = new RemindUserRespDto(reqDto.getMeetingId(), detail.getWeworkUserNum(), detail.getIsSend() ? 1 : 0);
                respDtos.add(respDto);
            });
        }
        return respDtos;
    }

    /**
     * 定时提醒
     * @param corpId
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void qyRemind(String corpId) {
        log.info("qyRemind get corpId = #{}", corpId);
        // The mapper chooses the details that are due in this corp; everything below works on this
        // one batch.
        List<QyRemindDetail> remindDetails = remindDetailMapper.getRemindListBySendTime(corpId);
        if(CollectionUtils.isEmpty(remindDetails)) {
            log.info("qyRemind remindDetails is null, not need send remind");
            return;
        }
        //接收用户
        Set<String> weworkUserNums = remindDetails.stream().map(QyRemindDetail::getWeworkUserNum).collect(Collectors.toSet());
        log.info("qyRemindDetail get detail weworkUserNums: {}", weworkUserNums.size());
        List<WeworkUser> weworkUsers = weworkUserMapper.getWeworkUserIdsByNum(corpId, weworkUserNums);
        Map<String, WeworkUser> weworkUserMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum, user -> user));
        Map<String, Long> weworkUserIdMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum, WeworkUser::getId));

        log.info("qyRemindDetail weworkUserIdMap: {}", weworkUserIdMap);

        // 批量查询联系人、群聊名称
        Set<String> extraParams = remindDetails.stream().map(QyRemindDetail::getExtraParam).collect(Collectors.toSet());
        Map<String, String> contactMap = null;
        Map<String, String> chatroomMap = null;
        if (CollectionUtils.isNotEmpty(extraParams)) {
            List<String> extraParamList = Lists.newArrayList();
            extraParams.forEach(param -> {
                if (StringUtils.isNotBlank(param)) {
                    if (param.contains(",")) {
                        String[] extras = param.split(",");
                        extraParamList.addAll(Arrays.asList(extras));
                    } else {
                        extraParamList.add(param);
                    }
                }
            });
            List<WeworkContact> contactList = weworkContactMapper.selectByCorpIdAndContactIds(corpId, extraParamList);
            contactMap = contactList.stream().collect(Collectors.toMap(WeworkContact::getContactId, WeworkContact::getName));
            log.info("qyRemindDetail contactMap: {}", contactMap);

            List<WeworkChatRoom> chatRoomList = weworkChatRoomMapper.batchQueryChatRooms(corpId, extraParamList);
            chatroomMap = chatRoomList.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, WeworkChatRoom::getName));
            log.info("qyRemindDetail chatroomMap: {}", chatroomMap);
        }

        // Headers for the batch are loaded once and indexed by id; a detail whose header is
        // missing is skipped.
        Set<Long> remindIds = remindDetails.stream().map(QyRemindDetail::getRemindId).collect(Collectors.toSet());
        List<QyRemind> reminds = remindMapper.getRemindByIds(remindIds, corpId);
        Map<Long, QyRemind> remindMap = reminds.stream().collect(Collectors.toMap(QyRemind::getId, item -> item));
        log.info("qyRemindDetail remindMap: {}", remindMap);

        //提醒内容,fkCreateBy 作为替换创建者
        Set<Long> createBys = reminds.stream().map(QyRemind::getFkCreateBy).collect(Collectors.toSet());
        Map<Long, Long> fkCreateByMap =  reminds.stream().collect(Collectors.toMap(QyRemind::getId, QyRemind::getFkCreateBy));
        QyRemindDetail qyDetail = remindDetails.get(0);
        Map<Long, String> userInfoMap = userMapper.selectUserIdAndNameByIds(qyDetail.getBizId(), corpId, createBys);
        log.info("qyRemindDetail userInfoMap: {}", userInfoMap);

        // Meeting nums are fetched for every header's fkId, whatever its biz type; only the branch
        // for biz type 1 and meeting type 2 reads them.
        Set<Long> fkIds = reminds.stream().map(QyRemind::getFkId).collect(Collectors.toSet());
        List<Meeting> meetings = meetingMapper.getNumsByMeetingIds(fkIds, corpId);
        Map<Long, String> meetingNumMap = meetings.stream().collect(Collectors.toMap(Meeting::getId, Meeting::getNum));
        log.info("qyRemindDetail meetingNumMap: {}", meetingNumMap);

        List<QyRemindDetail> sendSuccessQyReminds = Lists.newArrayList();
        for(QyRemindDetail detail : remindDetails) {
            log.info("qyRemindDetail id: {}", detail.getRemindId());
            //业务转换
            QyRemind remind = remindMap.get(detail.getRemindId());
            if (Objects.isNull(remind)) {
                log.info("qyRemind remind is null");
                continue;
            }
            log.info("qyRemind id: {}, bizType: {}, status: {}", remind.getId(), remind.getBizType(), remind.getStatus());
            // Only headers with status 1 or lower are sent; the detail of a skipped header stays
            // unsent.
            if (remind.getStatus() > 1) {
                continue;
            }
            //抽象转换,直接将模板转成最终消息--提醒参数:内容、接收群
            String sendContent = remind.getContent();
            // If none of the batch's recipients were found, every detail is skipped here.
            if(weworkUserMap.size() == 0){
                    log.info("qyRemind weworkUserMap is null");
                    continue;
            }
            WeworkUser weworkUser = weworkUserMap.get(detail.getWeworkUserNum());
            if(Objects.isNull(weworkUser)){
                log.info("qyRemind get weworkUser is null ,check weworkUserNum : {}", detail.getWeworkUserNum());
                continue;
            }
            String memberNickName = weworkUser.getName();
            // ${creator} becomes the creator's name in brackets, such as "[Li]". If no creator
            // names were found at all, the placeholder is left in the text. If only this header's
            // creator is missing, string concatenation gives "[null]".
            if (userInfoMap.size() > 0) {
                Long fkCreateBy = fkCreateByMap.get(remind.getId());
                String createName = userInfoMap.get(fkCreateBy);
                if(sendContent.contains("${creator}")){
                    sendContent = sendContent.replace("${creator}", "[" + createName + "]");
                }
            } else {
                log.info("qyRemind userInfoMap is null");
            }
            // ${nickname} becomes the recipient's own name, so each detail gets its own text.
            if(sendContent.contains("${nickname}")) {
                sendContent = sendContent.replace("${nickname}", memberNickName);
            }
            // 生成直播间URL
            if(remind.getBizType() == 1) {
                log.info("qyRemind MeetingType: {}, sendContent: {}", remind.getMeetingType(), sendContent);
                if(remind.getMeetingType() == 2){
                    if(sendContent.contains("##")){
                        String meetingNum = meetingNumMap.get(remind.getFkId());
                        log.info("qyRemind meetingNum: {}", meetingNum);
                        String[] spiltUrl = sendContent.split("##");
                        log.info("spiltUrl: {}", spiltUrl[1]);
                        MeetingParams meetingParams = new MeetingParams();
                        meetingParams.setMeetingId(remind.getFkId());
                        meetingParams.setWeworkUserNum(detail.getWeworkUserNum());
                        meetingParams.setMeetingType(MeetingType.INTERNAL_MEETING.getValue());
                        String encryNum = paramEncryService.encryMeetingParam(meetingParams);
                        String meetingUrl = spiltUrl[1].replace("${customstr}", encryNum);
                        log.info("qyRemind meetingUrl: {}", meetingUrl);
                        String url = "<a href=\"" + meetingUrl + "\">参加直播</a>";
                        log.info("qyRemind url: {}", url);
                        // If the part before ## lacks ${meetingUrl}, sendContent stays unchanged,
                        // including the ## and the template.
                        if(spiltUrl[0].contains("${meetingUrl}")) {
                            sendContent = spiltUrl[0].replace("${meetingUrl}", url);
                        }
                    }
                }
                // 客户备注替换
                if (remind.getMeetingType() == 1 && sendContent.contains("${remark}")) {
                    String extraParam = detail.getExtraParam();
                    log.info("qyRemind extraParam: {}", extraParam);
                    if(StringUtils.isNotBlank(extraParam)) {
                        String contactName = getContactName(contactMap, chatroomMap, extraParam, detail.getExtraType());
                        sendContent = sendContent.replace("${remark}", "[" + contactName + "]");
                    } else {
                        sendContent = sendContent.replace("${remark}", "[]");
                    }
                }
            }
            log.info("qyRemind sendContent: {}", sendContent);
            // Biz type 2 gets the same ${remark} handling, with no meeting type check.
            if(remind.getBizType() == 2) {
                if (sendContent.contains("${remark}")) {
                    String extraParam = detail.getExtraParam();
                    log.info("qyRemind extraParam: {}", extraParam);
                    if (StringUtils.isNotBlank(extraParam)) {
                        String contactName = getContactName(contactMap, chatroomMap, extraParam, detail.getExtraType());
                        sendContent = sendContent.replace("${remark}", "[" + contactName + "]");
                    } else {
                        sendContent = sendContent.replace("${remark}", "[]");
                    }
                }
            }
            log.info("qyRemind SendMsgContent: {}", sendContent);
            SendMsgResult result;
            // A send that throws is logged and skipped. The detail stays out of the final update,
            // so its is-send flag stays false.
            try {
                result = sendMsg(corpId,  weworkUser.getWeworkUserId() ,sendContent);
            } catch (Exception e) {
                log.error("qyRemind sendMsg error, remindDetailId: {}", detail.getId(), e);
                continue;
            }
            log.info("qyRemind SendMsgResult remindDetailId: {} errCode: {}, errMsg: {}", detail.getId(), result.getErrCode(), result.getErrMsg());
            // Only errCode 0 with errMsg exactly "ok" counts as sent; the SOP flow compares the
            // text ignoring case.
            if(result.getErrCode() == 0 && result.getErrMsg().equals("ok")) {
                sendSuccessQyReminds.add(detail);
            }
        }
        // Successful details are flagged in one update after the loop, not one at a time.
        if(sendSuccessQyReminds.size() > 0) {
            List<Long> sendRemindDetailIds = sendSuccessQyReminds.stream().map(QyRemindDetail::getId).collect(Collectors.toList());
            //更新发送状态
            remindDetailMapper.updateIsSendById(sendRemindDetailIds, corpId);
            log.info("qyRemind sendSuccessQyRemindDetailIds : {}", sendRemindDetailIds);
        }
    }

    /**
     * Turns a detail's extra param into display names. extraType 1 reads contactMap, 2 reads
     * chatroomMap, and any other type gives an empty string. Example: "c1,c2" with type 1, where
     * c1 maps to Tom and c2 to Ann, gives "Tom,Ann". A null map is treated like an unmatched type.
     */
    private String getContactName(Map<String, String> contactMap, Map<String, String> chatroomMap, String extraParam, int extraType) {
        log.info("qyRemind contactMap: {},  chatroomMap: {}, extraParam: {}", contactMap, chatroomMap, extraParam);
        List<String> extraParamList = Lists.newArrayList();
        if(extraParam.contains(",")){
            String[] extras = extraParam.split(",");
            extraParamList.addAll(Arrays.asList(extras));
        } else{
            extraParamList.add(extraParam);
        }

        List<String> contactNames = Lists.newArrayList();

        if(extraType == 1 && Objects.nonNull(contactMap)){
            for(String singalExtraParam : extraParamList){
                contactNames.add(contactMap.get(singalExtraParam));
            }
        }

        if(extraType == 2 && Objects.nonNull(chatroomMap)){
            for(String singalExtraParam : extraParamList){
                contactNames.add(chatroomMap.get(singalExtraParam));
            }
        }
        // Stays empty when nothing was collected, so the caller writes "[]".
        String contactName = "";
        if (CollectionUtils.isNotEmpty(contactNames)) {
            contactName = Joiner.on(",").join(contactNames);
        }
        log.info("qyRemind contactName: {}", contactName);
        return contactName;
    }

    @Override
    public SendMsgResult sendMsg(String corpId, String target, String sendContent) {
        Integer agentID = tokenService.getAgentId(corpId);
        TextMsg textMsg = new TextMsg();
        textMsg.setMsgType("text");
        textMsg.setAgentId(agentID);
        textMsg.setToUser(target);
        Text text = new Text();
        text.setContent(sendContent);
        textMsg.setText(text);
        log.info("qyRemind sendText: {}", textMsg);
        return agentClient.sendMsg(corpId, textMsg);
    }

    @Override
    public String asyncSendMsg(String corpId, String target, String sendContent) {
        Integer agentID = tokenService.getAgentId(corpId);
        TextMsg textMsg = new TextMsg();
        textMsg.setMsgType("text");
        textMsg.setAgentId(agentID);
        textMsg.setToUser(target);
        Text text = new Text();
        text.setContent(sendContent);
        textMsg.setText(text);
        String requestId = agentClient.asyncSendMsg(corpId, textMsg);
        log.info("asyncSendMsg: qyRemind sendText: {}, requestId:{}", textMsg, requestId);
        return requestId;
    }

    @Override
    public SendMsgResult sendNewMsg(String corpId, String target, List<Article> articles) {
        Integer agentID = tokenService.getAgentId(corpId);
        NewsMsg newsMsg = new NewsMsg();
        newsMsg.setMsgType("news");
        newsMsg.setAgentId(agentID);
        newsMsg.setToUser(target);
        News news = new News();
        news.setArticles(articles);
        newsMsg.setNews(news);
        log.info("qyRemind sendNewMsg: {}", newsMsg);
        return agentClient.sendMsg(corpId, newsMsg);
    }

    @Override
    public Article setArticleNews(String title, String description, String url, String picurl) {
        Article article = new Article();
        article.setTitle(title);
        article.setDescription(description);
        article.setUrl(url);
        article.setPicUrl(picurl);
        return article;
    }

    @Override
    @Transactional
    public void addSopRemind(List<AddSopRemindDto> dtoList) {
        log.info("addSopRemind: dtoList:{}", dtoList);
        if (CollectionUtils.isEmpty(dtoList)) {
            log.warn("addSopRemind: dtoList为空");
            return;
        }
        dtoList.forEach(AddSopRemindDto::validate);
        List<SopRemind> insertList = Lists.newArrayList();
        for (AddSopRemindDto dto : dtoList) {
            SopRemind sopRemind = dto.toSopRemind();
            sopRemind.setNum(idGen.getNum());
            insertList.add(sopRemind);
        }
        if (CollectionUtils.isNotEmpty(insertList)) {
            sopRemindMapper.batchInsert(insertList);
        }
    }

    @Override
    @Transactional
    public void delSopRemind(List<DelSopRemindDto> dtoList) {
        log.info("delSopRemind: dtoList:{}", dtoList);
        if (CollectionUtils.isEmpty(dtoList)) {
            log.warn("delSopRemind: dtoList为空");
            return;
        }
        dtoList.forEach(DelSopRemindDto::validate);
        List<SopRemind> delList = Lists.newArrayList();
        for (DelSopRemindDto dto : dtoList) {
            SopRemind sopRemind = new SopRemind();
            sopRemind.setSopId(dto.getSopId());
            sopRemind.setSopContentId(dto.getSopContentId());
            sopRemind.setSopTemplateId(dto.getSopTemplateId());
            delList.add(sopRemind);
        }
        log.info("delSopRemind: 删除sop提醒, delList:{}", delList);
        if (CollectionUtils.isNotEmpty(delList)) {
            sopRemindMapper.batchDelBySop(delList);
        }
    }

    @Override
    public void delSopRemindByUserIds(Long bizId, Collection<Long> userIds) {
        log.info("delSopRemindByUserIds: bizId:{}, userIds:{}", bizId, userIds);
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
        if (CollectionUtils.isEmpty(userIds)) {
            log.warn("delSopRemindByUserIds: userIds为空");
            return;
        }
        Set<Long> delList = userIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        log.info("delSopRemindByUserIds: 删除sop提醒, delList:{}", delList);
        if (CollectionUtils.isNotEmpty(delList)) {
            sopRemindMapper.batchDelByUserIds(bizId, delList);
        }
    }

    @Override
    @Transactional
    public void sopRemindTask() {
        List<Long> bizIds = businessCustomerMapper.getBizIds();
        if (CollectionUtils.isEmpty(bizIds)) {
            log.warn("sopRemindTask: 无可用的商户");
            return;
        }
        for (Long bizId : bizIds) {
            executeService.execute(() -> {
                try {
                    executeSopRemindTask(bizId);
                } catch (Exception e) {
                    log.error("sopRemindTask: 异常, bizId:{}, e = ", bizId, e);
                }
            });
        }
    }

    /**
     * Skips a business that is missing or has a blank corp id, then handles its main numbers in
     * chunks of 100. For example, 250 numbers run as chunks of 100, 100 and 50, one after another
     * on the same pool thread.
     */
    private void executeSopRemindTask(Long bizId) {
        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
        if (biz == null) {
            log.error("sopRemindTask: 无法查询到商户, bizId:{}", bizId);
            return;
        }
        String corpId = biz.getCorpId();
        if (StringUtils.isBlank(corpId)) {
            log.error("sopRemindTask: corpId为空, bizId:{}，corpId:{}", bizId, corpId);
            return;
        }
        // The mapper supplies this business's main numbers that have reminders to send.
        List<String> mainNums = sopRemindMapper.querySendMainNums(bizId);
        if (CollectionUtils.isEmpty(mainNums)) {
            return;
        }
        Lists.partition(mainNums, 100).forEach(list -> executeByMainNums(bizId, corpId, list));
    }

    /**
     * Sends and records one chunk. Reminders are grouped by main number and then by user, and only
     * the first reminder of each pair is acted on. Example: three reminders for main number M and
     * user 7 give one notice and at most one message.
     */
    private void executeByMainNums(Long bizId, String corpId, List<String> mainNums) {
        long startTime = System.currentTimeMillis();
        // 查询需发送的sop提醒
        List<SopRemind> sopRemindList = sopRemindMapper.queryNeedSendSopRemind(mainNums);

        if (CollectionUtils.isEmpty(sopRemindList)) {
            log.info("sopRemindTask: 该组下无提醒数据, bizId:{}，mainNums:{}", bizId, mainNums);
            return;
        }
        log.info("sopRemindTask: 商户，数据大小，组: bizId:{}，size:{}，mainNums:{}", bizId, sopRemindList.size(), mainNums);

        Set<Long> userIsSet = sopRemindList.stream().map(SopRemind::getUserId).collect(Collectors.toSet());
        // Maps users to their wework user ids in one query; a user without one gets a notice but
        // no message.
        Map<Long, String> userId2WeworkUserIdMap = userMapper.queryUserAndWeworkUserMap(userIsSet);

        List<SopRemind> successList = Lists.newArrayList();
        List<SopRemind> failedList = Lists.newArrayList();
        // 需要插站内信的数据
        List<SopRemind> toNoticeList = Lists.newArrayList();

        // groupingBy builds HashMaps, so main numbers and users are visited in no set order.
        Map<String, List<SopRemind>> mainNumRemindMap = sopRemindList.stream().collect(Collectors.groupingBy(SopRemind::getMainNum));
        for (Map.Entry<String, List<SopRemind>> entry : mainNumRemindMap.entrySet()) {
            String mainNum = entry.getKey();
            List<SopRemind> remindList = entry.getValue();
            Map<Long, List<SopRemind>> userIdRemindMap = remindList.stream().collect(Collectors.groupingBy(SopRemind::getUserId));

            for (Map.Entry<Long, List<SopRemind>> userEntry : userIdRemindMap.entrySet()) {
                Long userId = userEntry.getKey();
                List<SopRemind> useRemindList = userEntry.getValue();
                SopRemind sopRemind = useRemindList.get(0);
                if (sopRemind == null) {
                    log.info("sopRemindTask: sopRemind为空，bizId:{}, userId:{}", bizId, userId);
                    continue;
                }
                // 每条记录都需要站内信通知
                toNoticeList.add(sopRemind);
                Integer remindType = sopRemind.getRemindType();

                // 仅CALL和NO_TEMPLATE类型需要发送消息给员工
                if (SopRemindType.CALL.getValue() != remindType.intValue() && SopRemindType.NO_TEMPLATE.getValue() != remindType.intValue()) {
                    continue;
                }

                String weworkUserId = userId2WeworkUserIdMap.get(userId);
                if (StringUtils.isBlank(weworkUserId)) {
                    log.info("sopRemindTask: weworkUserId为空，bizId:{}, userId:{}", bizId, userId);
                    continue;
                }
                String sendContent = sopRemind.getRemindContent();
                // ${customerList} becomes a link to the customer list page. userId is passed as a
                // string because MessageFormat would format a Long with grouping, turning 1234567
                // into "1,234,567".
                if(sendContent.contains("${customerList}")) {
                    String tempContent = MessageFormat.format(SOP_NO_TEMPLATE, scrmManagerHost, mainNum, String.valueOf(userId));
                    sendContent = sendContent.replace("${customerList}", tempContent);
                }
                log.info("sopRemindTask: corpId:{}, weworkUserId:{}, customerId:{}, sendContent:{}", corpId, weworkUserId, sopRemind.getCustomerId(), sendContent);
                SendMsgResult result = null;
                // A send that throws becomes a result with errCode -1 and the exception message,
                // so it lands in the failure list instead of ending the chunk.
                try {
                    result = sendMsg(corpId, weworkUserId, sendContent);
                } catch (Exception e) {
                    log.error("sopRemindTask: e = ", e);
                    result = new SendMsgResult();
                    result.setErrCode(-1);
                    result.setErrMsg(e.getMessage());
                }
                if (result == null) {
                    log.error("sopRemindTask: result不能为空, bizId:{}, userId:{}", bizId, userId);
                    continue;
                }
                log.info("sopRemindTask: result:{}, errCode: {}, errMsg: {}", result, result.getErrCode(), result.getErrMsg());
                // Success needs errCode 0 and errMsg "ok" in any letter case. The success and
                // failure entries carry only the main number, the user and, for failures, the
                // reason.
                if (result.getErrCode() == 0 && "ok".equalsIgnoreCase(result.getErrMsg())) {
                    SopRemind remind = new SopRemind();
                    remind.setMainNum(mainNum);
                    remind.setUserId(userId);
                    successList.add(remind);
                } else {
                    SopRemind remind = new SopRemind();
                    remind.setMainNum(mainNum);
                    remind.setUserId(userId);
                    remind.setFailReason(result.getErrMsg());
                    failedList.add(remind);
                }
            }
        }

        // 更新发送成功
        if (CollectionUtils.isNotEmpty(successList)) {
            // These keys are built only for logging.
            List<String> successKeyList = successList.stream().map(item -> buildKey(item.getMainNum(), item.getUserId())).collect(Collectors.toList());
            log.info("sopRemindTask: bizId:{}, successKeyList:{}", bizId, successKeyList);
            sopRemindMapper.updateSendSuccess(successList);
        }
        // 更新发送失败
        if (CollectionUtils.isNotEmpty(failedList)) {
            List<String> failedKeyList = failedList.stream().map(item -> buildKey(item.getMainNum(), item.getUserId())).collect(Collectors.toList());
            log.info("sopRemindTask: bizId:{}, failedKeyList:{}", bizId, failedKeyList);
            sopRemindMapper.updateSendFail(failedList);
        }

        // 发送站内信
        if (CollectionUtils.isNotEmpty(toNoticeList)) {
            List<String> noticeKeyList = toNoticeList.stream().map(item -> buildKey(item.getMainNum(), item.getUserId())).collect(Collectors.toList());
            log.info("sopRemindTask: bizId:{}, noticeKeyList:{}", bizId, noticeKeyList);
            this.addNotice(toNoticeList);
            sopRemindMapper.updateSendSuccess(toNoticeList);
        }
        long endTime = System.currentTimeMillis();
        log.info("sopRemindTask: 当前商户下耗时: bizId:{},time:{}", bizId, (endTime - startTime));
    }

    /**
     * Builds one SOP_TASK notice per reminder. ${customerList} becomes plain text, since a notice
     * has no link, the receiver is the reminder's user and the notice time is the remind time.
     * Creator and updater are -1, the node is 0, and the notice starts not dealt with and not
     * deleted; the main number ties it back to the reminder.
     */
    private void addNotice(List<SopRemind> sopRemindList) {
        List<Notice> noticeList = Lists.newArrayList();
        for (SopRemind sopRemind : sopRemindList) {
            Long bizId = sopRemind.getBizId();
            Long userId = sopRemind.getUserId();
            String mainNum = sopRemind.getMainNum();
            String remindContent = sopRemind.getRemindContent();

            if(remindContent.contains("${customerList}")) {
                remindContent = remindContent.replace("${customerList}", "「客户名单」");
            }

            Notice notice = new Notice();
            notice.setNum(idGen.getNum());
            notice.setNoticeTime(sopRemind.getRemindTime());
            notice.setBizId(bizId);
            notice.setNodeId(0L);
            notice.setHaveDeal(0);
            notice.setMessage(remindContent);
            notice.setReceiveUserId(userId);
            notice.setType(NoticeType.SOP_TASK.getType());
            notice.setCreateTime(new Date());
            notice.setCreateBy((-1L));
            notice.setUpdateBy((-1L));
            notice.setUpdateTime(new Date());
            notice.setIsDeleted(NumberUtils.INTEGER_ZERO);
            notice.setFkNum(mainNum);
            notice.setCustomerNum("");
            noticeList.add(notice);
        }

        if (CollectionUtils.isNotEmpty(noticeList)) {
            noticeMapper.batchInsert(noticeList);
        }
    }

    /**
     * Builds a key such as "M1_7" for main number M1 and user 7; it appears only in log lines.
     */
    private String buildKey(String mainNum, Long userId) {
        return mainNum + "_" + userId;
    }

}
