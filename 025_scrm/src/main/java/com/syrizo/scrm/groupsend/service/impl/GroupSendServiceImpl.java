/*
 * Creates, edits, toggles and deletes mass-message tasks, lists them with progress counts, shows
 * per-recipient status and Excel exports, renders the sidebar send lists with personalised
 * content, and reports statistics for tasks pushed through the corporate API. Writes go through
 * the wrap, task and detail services, and tasks linked to another entity then publish a Kafka
 * event. Recipients of a task that has not started are read from a temp store keyed by the task's
 * query request id; started tasks read stored detail rows. Department-change messages re-submit
 * the affected tasks through the injected proxy `self`.
 */
package com.syrizo.scrm.groupsend.service.impl;

import cn.mirevo.wework.sdk.api.external.MassMsgPushClient;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupSendContactStatus;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.enums.TaskStatus;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.SopTaskStatusService;
import com.syrizo.scrm.common.service.dto.GroupSendEntity;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.KafkaClientUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSopMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkGroupMsgResultMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkTmpStoreMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardStageMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.EditTaskStatusReq;
import com.syrizo.scrm.groupsend.dto.request.IdReq;
import com.syrizo.scrm.groupsend.dto.response.AddOrModResp;
import com.syrizo.scrm.groupsend.dto.response.GroupSendWrapResp;
import com.syrizo.scrm.groupsend.service.GroupSendDetailService;
import com.syrizo.scrm.groupsend.service.GroupSendFillService;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendTaskService;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.material.dto.request.DelMaterialReqDto;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.remind.dto.req.DisableRemindReqDto;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.service.MeetingUrlService;
import com.syrizo.scrm.wework.chatroom.service.ChatRoomService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.excel.ExcelHeader;
import com.syrizo.scrm.common.utils.BackendExcelUtils;
import com.syrizo.scrm.dal.groupsend.dto.MsgGroupSendTaskQueryDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.groupsend.dto.request.GroupSendDetailStatusReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendTaskListReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendDetailStatusRespDto;
import com.syrizo.scrm.groupsend.dto.response.GroupSendTaskListRespDto;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserNameRespDto;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.service.dto.SelectedChatroom2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.dal.groupsend.entity.WeworkTmpStore;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTaskCriteria;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.groupsend.dto.request.GroupSendMarkReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.SendListReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendMarkResp;
import com.syrizo.scrm.groupsend.dto.response.SendListResp;
import com.syrizo.scrm.material.dto.request.QueryMaterialReqDto;
import com.syrizo.scrm.material.dto.response.MaterialListRespDto;
import java.util.Optional;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.math.NumberUtils;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.groupsend.dto.ContentDto;
import com.syrizo.scrm.groupsend.dto.SendTargetDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.jsmsg.JsNewsDto;
import com.syrizo.scrm.groupsend.dto.SendDetailResp;
import com.syrizo.scrm.groupsend.dto.request.SendDetailListReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendTargetResp;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendWework;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchChatroomRespDto;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import java.util.Collections;
import java.util.HashSet;
import cn.mirevo.wework.sdk.entity.ErrorCode;
import com.syrizo.scrm.common.enums.DeptModMsgType;
import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.common.service.dto.UserModDto;
import com.syrizo.scrm.groupsend.dto.response.ChatroomGroupSendStatisticRespDto;
import com.syrizo.scrm.dal.groupsend.entity.WeworkGroupMsgResult;
import com.syrizo.scrm.groupsend.dto.request.ReceiveListReqDto;
import com.syrizo.scrm.groupsend.dto.request.RemindWeworkUserReq;
import com.syrizo.scrm.groupsend.dto.request.TaskStatisticReq;
import com.syrizo.scrm.groupsend.dto.response.ReceiveListRespDto;
import com.syrizo.scrm.groupsend.dto.response.TaskStatisticResp;
import com.google.common.base.Functions;
import com.syrizo.scrm.groupsend.dto.request.OwnerSendListReqDto;
import com.syrizo.scrm.groupsend.dto.request.WeworkUserSendDetailReq;
import com.syrizo.scrm.groupsend.dto.response.OwnerSendListRespDto;
import com.syrizo.scrm.groupsend.dto.response.WeworkUserSendDetailResp;
import java.util.HashMap;

@Slf4j
@Service
public class GroupSendServiceImpl implements GroupSendService {

    /**
     * Marker inside meeting content that is swapped for a detail's extField1. queryDetail and
     * processMeetingContent replace the same literal text directly rather than through this
     * constant, so changing the value here alone would not change their behaviour.
     */
    public static final String MEETING_PLACEHOLDER = "${customstr}";

    /**
     * Placeholder in message text that buildResult, forLoopDetail, sendDetailList and
     * processMeetingContent replace with the sending member's name. Like the meeting marker, those
     * methods use the literal text, not this constant.
     */
    public static final String WEWORKUSER_PLACEHOLDER = "{成员昵称}";

    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;

    @Autowired
    private MessageGroupSendDetailMapper groupSendDetailMapper;

    @Autowired
    private GroupSendDetailService groupSendDetailService;

    @Autowired
    private GroupSendTaskService groupSendTaskService;

    @Autowired
    private MessageGroupSopMapper sopMapper;
    @Autowired
    private RemindService remindService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private WeworkTmpStoreMapper weworkTmpStoreMapper;

    @Autowired
    private MultiSelectService multiSelectService;

    @Autowired
    private WeworkUserService weworkUserService;

    @Autowired
    private ChatRoomService chatRoomService;

    @Autowired
    private MaterialManagerService materialManagerService;

    @Autowired
    private KafkaClientUtils kafkaClientUtils;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private OrgService orgService;

    /**
     * Kafka topic that sendMessageToKafka publishes task events to; Spring resolves it at startup,
     * so a missing property fails bean creation.
     */
    @Value("${kafka.topic.meeting_group_send}")
    private String meetingGroupSendTopic;

    @Autowired
    private GroupSendWrapService groupSendWrapService;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private MarketingRewardMapper marketingRewardMapper;

    @Autowired
    private MarketingRewardStageMapper marketingRewardStageMapper;
    @Autowired
    private GroupSendFillService fillService;
    @Autowired
    private MessageGroupSendWeworkMapper grouSendWeworkMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private MeetingMapper meetingMapper;

    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    @Resource
    private MeetingUrlService meetingUrlService;

    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;


    @Resource
    private MeetingCacheService meetingCacheService;

    @Resource
    private SopTaskStatusService sopTaskStatusService;

    @Resource
    MeetingSendDetailMapper meetingSendDetailMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Resource
    private ParamEncryMapper paramEncryMapper;

    @Resource
    private MeetingCusParamEncryRelService meetingCusParamEncryRelService;

    @Resource
    private WeworkGroupMsgResultMapper weworkGroupMsgResultMapper;

    @Resource
    private WeworkChatRoomMapper weworkChatRoomMapper;

    @Autowired
    private MassMsgPushClient massMsgPushClient;

    /**
     * Processor count, read once per instance; both pool bounds below are derived from it.
     */
    private final int size = Runtime.getRuntime().availableProcessors();
    /**
     * With 8 processors the pool keeps 8 threads, grows towards 16 only once the 2048-slot queue
     * is full, and lets idle extra threads end after 10 seconds. CallerRunsPolicy makes the
     * submitting thread run the job itself when queue and pool are both full, so submissions from
     * markSend and remindWeworkUser are not rejected.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(size, size * 2, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(2048), new NamedThreadFactory("groupSendService"), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Task types handled as VIP sends: taskList loads per-task sender names only when the
     * requested types include one of them, and convert asks searchAllContact for VIP contacts only
     * when the task's type is in this list.
     */
    public static final List<Integer> vipGroupSend = Lists.newArrayList(
            GroupSendTaskType.VIP_GROUP_SEND_CHATROOM.getValue(), GroupSendTaskType.VIP_GROUP_SEND_CUSTOMER.getValue(), GroupSendTaskType.VIP_GROUP_SEND_NOTICE.getValue());

    /**
     * The Spring proxy of this same service. refreshGroupSendByNodeIds calls addOrModGroupSend
     * through it instead of through this, so any proxy advice on that method also applies to
     * background re-submissions.
     */
    @Autowired
    private GroupSendService self;

    /**
     * Contact-level outcomes that chatroomGroupSendStatistic counts as not delivered when summing
     * message results for members who did send; SENT results are counted separately as delivered.
     */
    private static final List<Integer> NOT_DELIVERED_CONTACT_STATUS = Lists.newArrayList(
            GroupSendContactStatus.NOT_SEND.getValue(),
            GroupSendContactStatus.NOT_FRIEND.getValue(),
            GroupSendContactStatus.LIMITED.getValue(),
            GroupSendContactStatus.FAILED.getValue()
    );

    /**
     * Reminder text that remindWeworkUser sends to members who have not yet sent a task; injected
     * from configuration.
     */
    @Value("${groupsend.qyapi.nosend}")
    private String groupSendQYApiNoSendTemplate;

    /**
     * Same mapper type as grouSendWeworkMapper; the reminder, statistic and per-member listing
     * methods read member rows through this reference.
     */
    @Resource
    private MessageGroupSendWeworkMapper messageGroupSendWeworkMapper;

    /**
     * Same mapper type as groupSendDetailMapper; fixQYApiGroupSendWework, taskStatistic and
     * buildResp read details through this reference.
     */
    @Resource
    private MessageGroupSendDetailMapper messageGroupSendDetailMapper;

    /**
     * 新增或修改群发消息
     */
    @Override
    public AddOrModResp addOrModGroupSend(AddOrModReq req) {
        // Creating and editing are both done by the wrap service; this method only adds the
        // follow-up event and reduces the result to the task number, which is null when the wrap
        // service returns nothing.
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        log.info("addOrModGroupSend with req={},operatorId={}", req, user.getId());
        GroupSendWrapResp resp = groupSendWrapService.addOrModGroupSend(req);
        // An event is published only when the wrap service reports an operation type;
        // sendMessageToKafka then drops any task that is not linked to another entity.
        if (resp != null && resp.getOpType() != null) {
            sendMessageToKafka(resp.getTask(), resp.getOpType(), resp.isCreateByMeeting());
        }
        AddOrModResp addOrModResp = new AddOrModResp();
        addOrModResp.setTaskNum(resp != null ? resp.getTask().getNum() : null);
        return addOrModResp;
    }

    private void sendMessageToKafka(MessageGroupSendTask messageGroupSendTask, int opType, boolean isCreateByMeeting) {
        // Only tasks linked to another entity produce an event: a null fkTaskId, a null fkType or
        // an fkType of 0 returns at once, so unlinked group sends never reach the topic.
        if (messageGroupSendTask.getFkTaskId() == null || messageGroupSendTask.getFkType() == null || messageGroupSendTask.getFkType() == 0) {
            return;
        }
        try {
            GroupSendEntity groupSendEntity = new GroupSendEntity();
            groupSendEntity.setBizId(messageGroupSendTask.getBizId());
            groupSendEntity.setCorpId(messageGroupSendTask.getCorpId());
            groupSendEntity.setFkId(String.valueOf(messageGroupSendTask.getFkTaskId()));
            groupSendEntity.setFkType(messageGroupSendTask.getFkType());
            groupSendEntity.setTaskNum(messageGroupSendTask.getNum());
            groupSendEntity.setTaskId(messageGroupSendTask.getId());
            groupSendEntity.setOpType(opType);
            groupSendEntity.setCreateByMeeting(isCreateByMeeting);
            log.info("push to kafka with groupsend entity={}", JSON.toJSONString(groupSendEntity));
            // The task number is passed alongside the Jackson-serialised entity; the fastjson
            // string above is built only for the log line.
            kafkaClientUtils.sendMessage(meetingGroupSendTopic, messageGroupSendTask.getNum(),  JacksonUtils.getInstance().writeValueAsString(groupSendEntity));
        } catch (Exception e) {
            // Publishing failures are logged and swallowed, so the task already saved by the wrap
            // service stays in place even when its event is lost.
            log.error("sendMessage to {} with error", meetingGroupSendTopic, e);
        }
    }

    /**
     * NESTED propagation runs this inside a savepoint when a caller's transaction exists, so only
     * its own changes roll back; rollbackFor Exception also covers checked exceptions from the
     * cleanup calls.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.NESTED)
    public void deleteTask(IdReq req) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        log.info("deleteTask with req={},operatorId={}", req, user.getId());
        req.validate();
        MessageGroupSendTask entity = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (entity == null || entity.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "群发任务不存在");
        }

        // Deletion is allowed only while the send status is at or below TO_BE_SEND; a task that
        // has started or finished sending is rejected with a business error.
        boolean checkDeleteRight = entity.getSendStatus() <= SendStatus.TO_BE_SEND.getValue();

        if (!checkDeleteRight) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "消息状态仅为待发送的任务可删除");
        }

        // The task row is only marked deleted, with the operator recorded. Reminders and materials
        // are cleaned up afterwards in the same transaction, so an exception thrown by either
        // cleanup call undoes the mark.
        groupSendTaskMapper.logicDeleteById(entity.getId(), user.getId());
        // 删除此任务关联的提醒
        DisableRemindReqDto disableRemindReqDto = new DisableRemindReqDto(entity.getId(), 2);
        remindService.disableRemind(disableRemindReqDto);

        // 删除此任务关联的素材
        DelMaterialReqDto delMaterialReqDto = new DelMaterialReqDto();
        delMaterialReqDto.setFkId(entity.getId());
        // fkType 1 is the same code sendList and sendDetailList use when querying a task's
        // materials, so this deletes the materials attached to this task.
        delMaterialReqDto.setFkType(1);
        materialManagerService.delete(delMaterialReqDto);
    }

    /**
     * Switches a task between BANED and NORMAL after a chain of checks; each failing check throws
     * before any write, so a rejected request changes nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.NESTED)
    public AddOrModResp editTaskStatus(EditTaskStatusReq req) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        log.info("editTaskStatus with req={}", req);
        req.validate();
        MessageGroupSendTask entity = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (entity == null || entity.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务不存在");
        }

        // Per-status detail counts for this one task; the first row, when there is one, is used
        // only by the rule that a completed task cannot be disabled.
        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryEveryStatusCountByTaskIds(Lists.newArrayList(entity.getId()));
        Id2StatusCount id2StatusCount = null;
        if (CollectionUtils.isNotEmpty(id2StatusCounts)) {
            id2StatusCount = id2StatusCounts.get(0);
        }

        // Asking for the status the task already has is rejected, with the message chosen by which
        // status was asked for.
        if (req.getTaskStatus().equals(entity.getTaskStatus())) {
            if (req.getTaskStatus().equals(TaskStatus.NORMAL.getValue())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务已启用");
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务已禁用");
            }

        }
        // 仅对系统群发类型的任务：发送时间未到才可启用或禁用
        if (entity.getTaskType().equals(GroupSendTaskType.QYAPI.getValue())) {
            // For corporate-API tasks both directions need a send time still in the future.
            // Preconditions throws IllegalArgumentException rather than BusinessException, so
            // callers see a different exception type for this rule.
            if (req.getTaskStatus().equals(TaskStatus.BANED.getValue())) {
                Preconditions.checkArgument(entity.getSendTime().after(new Date()), "系统群发任务已经启动，不可禁用");
            }

            if (req.getTaskStatus().equals(TaskStatus.NORMAL.getValue())) {
                Preconditions.checkArgument(entity.getSendTime().after(new Date()), "消息已经超过发送时间，不支持启用");
            }

        }

        // Disabling is refused for a task marked ALREADY_SEND whose counts show no failures or
        // expiries, e.g. fail 0 plus expire 0; with fail 2 it can still be disabled. When no count
        // row exists this check is skipped.
        if (req.getTaskStatus().equals(TaskStatus.BANED.getValue())) {
            //处理禁用
            if (entity.getTaskStatus().equals(TaskStatus.BANED.getValue())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该任务已经禁用");
            }
            //执行完成的任务不可禁用
            if (entity.getSendStatus() == SendStatus.ALREADY_SEND.getValue() && id2StatusCount != null && (id2StatusCount.getFailCount() + id2StatusCount.getExpireCount() == 0)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已执行成功的任务不可禁用");
            }
        }

        if (req.getTaskStatus().equals(TaskStatus.NORMAL.getValue())) {
            // Enabling is accepted only from BANED; any other current status is rejected.
            if (!entity.getTaskStatus().equals(TaskStatus.BANED.getValue())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只有禁用任务可启用");
            }
        }
        // Disabling also turns off the task's reminders with the same call deleteTask uses;
        // enabling does not create them again.
        if (req.getTaskStatus().equals(TaskStatus.BANED.getValue())) {
            groupSendTaskService.disableTask(req.getTaskNum(), user.getId());
            // 删除此任务关联的提醒
            DisableRemindReqDto disableRemindReqDto = new DisableRemindReqDto(entity.getId(), 2);
            remindService.disableRemind(disableRemindReqDto);
        } else {
            groupSendTaskService.enableTask(req.getTaskNum(), user.getId());
        }
        // Runs after the status change so the SOP roll-up sees the new value; entity still holds
        // the status read before the update, but updateFkLogic reloads the sibling tasks through
        // the mapper.
        updateFkLogic(user, entity);
        return new AddOrModResp(entity.getNum());


    }
    
    /**
     * 启用禁用时需要考虑到上层逻辑
     * 上层如果是sop 那么要考虑任务禁用情况会上升到sop
     * @param user
     * @param entity
     */
    private void updateFkLogic(CurrentUserInfo user, MessageGroupSendTask entity) {
        // Only SOP-linked tasks propagate; fkType must be non-null here. The SOP becomes BANED
        // when every task under it is banned and NORMAL when none is: 3 of 3 banned gives BANED, 0
        // of 3 gives NORMAL, and 1 of 3 leaves the SOP as it was.
        if (entity.getFkType().equals(GroupSendFkType.SOP.getType())) {
            List<MessageGroupSendTask> tasks = queryEntityByFkTasks(entity.getFkTaskId(), GroupSendFkType.getInstance(entity.getFkType()));
            int bandSize = tasks.stream().filter(a -> a.getTaskStatus().equals(TaskStatus.BANED.getValue())).collect(Collectors.toList()).size();
            // If the query returns no tasks both counts are zero, which takes this first branch.
            if (bandSize == tasks.size()) {
                sopMapper.updateTaskStatus(entity.getFkTaskId(), TaskStatus.BANED.getValue(),user.getId());
            } else if (bandSize == 0) {
                sopMapper.updateTaskStatus(entity.getFkTaskId(), TaskStatus.NORMAL.getValue(),user.getId());
            }
        }
    }


    /**
     * Builds the admin task list: filters by creator, manageable users and tenant, then adds
     * names, finish time, optional VIP sender names and a progress DTO to each task. Paging totals
     * are written back into the request's PageDto.
     */
    @Override
    public List<GroupSendTaskListRespDto> taskList(GroupSendTaskListReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("taskList with req={},operatorId={}", req, currentUserInfo.getId());
        List<Long> createBy = Lists.newArrayList();

        // 创建人编号转id
        if (CollectionUtils.isNotEmpty(req.getCreateBy())) {
            // Creator numbers are translated to user ids; when none resolve, an empty list is
            // returned instead of dropping the creator filter.
            List<User> users = userMapper.getUserInfoByNums(req.getCreateBy());
            createBy = users.stream().map(a -> a.getId()).collect(Collectors.toList());
            // 传了这个字段过来，如果这边转换为空，就返回空集合了
            if (CollectionUtils.isEmpty(createBy)) {
                return Lists.newArrayList();
            }
        }

        // req.to builds the mapper query from the request and the resolved creator ids; the scope
        // fields are then overwritten from the logged-in user, so the tenant comes from the login
        // and not from the request.
        MsgGroupSendTaskQueryDto param = req.to(createBy);
        param.setManageUserIds(userRoleCommonService.getManageUserIds());
        param.setBizId(currentUserInfo.getBizId());
        param.setCorpId(currentUserInfo.getCorpId());
        //不展示未开始并且发送不到自己的
        param.setHideNotStartedUnArrive(YnEnum.YES.getValue());
        List<MessageGroupSendTask> groupSendTaskList = groupSendTaskMapper.queryByParam(param);

        if (CollectionUtils.isEmpty(groupSendTaskList)) {
            return new ArrayList<>();
        }
        // The total comes from a separate count query with the same parameters, while curPageCount
        // is the size of this page.
        if (req.getPageDto() != null) {
            req.getPageDto().setCount(groupSendTaskMapper.queryTaskListCount(param));
            req.getPageDto().setCurPageCount(groupSendTaskList.size());
        }
        //获取关联的成员
        Set<Long> userIdSet = groupSendTaskList.stream().map(a -> a.getCreateBy()).collect(Collectors.toSet());
        // Creators and updaters are collected together so a single lookup resolves every name
        // shown in the rows.
        userIdSet.addAll(groupSendTaskList.stream().map(a -> a.getUpdateBy()).collect(Collectors.toSet()));
        userIdSet.addAll(groupSendTaskList.stream().map(a -> a.getCreateBy()).collect(Collectors.toSet()));
        //查询关联的成员信息
        Map<Long, WeworkUserInfo> userId2EntityMap = weworkUserService.queryWeworkUserByUserIds(currentUserInfo.getCorpId(), userIdSet);

        List<Long> taskIds = groupSendTaskList.stream().map(a -> a.getId()).collect(Collectors.toList());
        //查询任务的完成时间
        Map<Long, Date> taskFinishTimeMap = groupSendDetailMapper.queryTaskFinishTime(taskIds);
        // Existing details of not-started tasks are reduced below to per-task sets of
        // sender##receiver keys, which are compared with the pairs from queryMultiSelectSendPair.
        List<MessageGroupSendDetail> notStartDetails = groupSendDetailMapper.queryNotStartTaskDetailsByTaskId(taskIds);
        Map<Long, List<WeworkUserNameRespDto>> taskId2WeworkUserNameRespDto = Maps.newHashMap();

        // 每个任务已生成明细的发送对（发送成员##接收方）
        Map<Long, Set<String>> taskId2SendPair = notStartDetails.stream()
                .collect(
                        Collectors.groupingBy(a -> a.getTaskId(),
                                Collectors.mapping(a -> StringUtils.join(new String[]{a.getSendWeworkNum(), a.getReceiveId()}, "##"), Collectors.toSet())));

        // Sender names are loaded only when the filter asks for at least one VIP type; otherwise
        // weworkUserList stays null in every row. A sender number with no name entry gives a null
        // element in that task's list.
        if (CollectionUtils.isNotEmpty(req.getTaskTypes()) && CollectionUtils.containsAny(req.getTaskTypes(), vipGroupSend)) {
            Map<Long, List<String>> taskId2WeworkNums = groupSendDetailMapper.queryWeworkUserNumByTaskIds(taskIds);
            // 查询发送成员的姓名
            Set<String> sendWeworkNums = taskId2WeworkNums.values().stream().flatMap(a -> a.stream()).collect(Collectors.toSet());
            Map<String, WeworkUserNameRespDto> userNum2Dto = weworkUserService.getWeworkUserNames(Lists.newArrayList(sendWeworkNums)).stream().collect(Collectors.toMap(WeworkUserNameRespDto::getWeworkUserId, Function.identity()));
            taskId2WeworkNums.forEach((taskId, weworkUserNums) -> {
                List<WeworkUserNameRespDto> list1 = weworkUserNums.stream().map(a -> userNum2Dto.get(a)).collect(Collectors.toList());
                taskId2WeworkUserNameRespDto.put(taskId, list1);
            });
        }

        Map<Long, MsgGroupSendTaskProcessRespDto> taskId2Dto = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(taskIds)) {
            // Each count row becomes a progress DTO holding to-be-sent, expired and finished
            // numbers; calAllTaskNumAndComplateTaskNum derives the totals from them.
            List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(taskIds, null, null);
            taskId2Dto = id2StatusCounts.stream().collect(Collectors.toMap(Id2StatusCount::getId, a -> {
                MsgGroupSendTaskProcessRespDto dto = new MsgGroupSendTaskProcessRespDto();
                dto.setTobeSendTaskNum(a.getTobeSendCount());
                dto.setExpireTaskNum(a.getExpireCount());
                dto.setAlreadySendTaskNum(a.getFinishedCount());
                dto.calAllTaskNumAndComplateTaskNum();
                return dto;
            }));
        }

        List<GroupSendTaskListRespDto> resultList = Lists.newArrayList();
        for (MessageGroupSendTask task : groupSendTaskList) {
            Date finishTime = taskFinishTimeMap.get(task.getId());
            MsgGroupSendTaskProcessRespDto dto = null;
            // The send status decides where the to-be-sent figure comes from; statuses at or below
            // TO_BE_SEND count as not started.
            if (task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue()) {
                dto = taskId2Dto.get(task.getId());
                if (dto != null) {
                    // 待发送数为多选发送对中尚未生成明细的数量
                    Set<String> sendPair = multiSelectService.queryMultiSelectSendPair(task);
                    // For a not-started task with a count row, the to-be-sent figure becomes the
                    // selected pairs that have no detail yet. Example: selection {a##1, a##2,
                    // b##3} and existing details {a##1} give union {a##1, a##2, b##3}; removing
                    // the existing pairs leaves 2.
                    Set<String> oldSendPair = taskId2SendPair.getOrDefault(task.getId(), Sets.newHashSet());
                    Collection<String> unionSet = CollectionUtils.union(sendPair, oldSendPair);
                    Collection<String> notCreateSet = CollectionUtils.subtract(unionSet, oldSendPair);
                    dto.setTobeSendTaskNum(notCreateSet.size());
                    dto.calAllTaskNumAndComplateTaskNum();
                } else {
                    // Without a count row the stored sendCount is used as the to-be-sent figure.
                    dto = new MsgGroupSendTaskProcessRespDto();
                    dto.setTobeSendTaskNum(task.getSendCount());
                    dto.calAllTaskNumAndComplateTaskNum();
                }
            } else {
                // Started tasks use their count row as is and fall back to sendCount when the task
                // has no row.
                dto = taskId2Dto.get(task.getId());
                // 没有对应的统计数据时给个默认值
                if (Objects.isNull(dto)) {
                    dto = new MsgGroupSendTaskProcessRespDto();
                    dto.setTobeSendTaskNum(task.getSendCount());
                    dto.calAllTaskNumAndComplateTaskNum();
                }
            }

            // stopSend is 1 only for corporate-API tasks that are SENDING with taskStatus 1; it is
            // copied into the row's stopSendStatus.
            int stopSend = 0;
            if (task.getSendStatus().equals(SendStatus.SENDING.getValue()) && task.getTaskStatus() == 1 && task.getTaskType() == GroupSendTaskType.QYAPI.getValue()) {
                stopSend = 1;
            }
            List<WeworkUserNameRespDto> list = taskId2WeworkUserNameRespDto.get(task.getId());
            GroupSendTaskListRespDto item = buildGroupSendTaskListRespDto(userId2EntityMap, task, dto, list, finishTime, stopSend);
            resultList.add(item);
        }

        return resultList;
    }


    @Override
    public Map<String, MsgGroupSendTaskProcessRespDto> buildTaskProcessDto(List<MessageGroupSendTask> taskList) {
        // Applies the same progress rules as taskList, keyed by task number; unlike taskList, a
        // started task with no count row maps to null instead of a default DTO.
        Map<String, MsgGroupSendTaskProcessRespDto> respDtoMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(taskList)) {
            return respDtoMap;
        }
        List<Long> taskIds = taskList.stream().map(a -> a.getId()).collect(Collectors.toList());

        List<MessageGroupSendDetail> notStartDetails = groupSendDetailMapper.queryNotStartTaskDetailsByTaskId(taskIds);

        Map<Long, Set<String>> taskId2SendPair = notStartDetails.stream()
                .collect(
                        Collectors.groupingBy(a -> a.getTaskId(),
                                Collectors.mapping(a -> StringUtils.join(new String[]{a.getSendWeworkNum(), a.getReceiveId()}, "##"), Collectors.toSet())));
        Map<Long, MsgGroupSendTaskProcessRespDto> taskId2Dto = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(taskIds)) {
            List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(taskIds, null, null);
            taskId2Dto = id2StatusCounts.stream().collect(Collectors.toMap(Id2StatusCount::getId, a -> {
                MsgGroupSendTaskProcessRespDto dto = new MsgGroupSendTaskProcessRespDto();
                dto.setTobeSendTaskNum(a.getTobeSendCount());
                dto.setExpireTaskNum(a.getExpireCount());
                dto.setAlreadySendTaskNum(a.getFinishedCount());
                dto.calAllTaskNumAndComplateTaskNum();
                return dto;
            }));
        }
        for (MessageGroupSendTask task : taskList) {
            MsgGroupSendTaskProcessRespDto dto = null;
            if (task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue()) {
                dto = taskId2Dto.get(task.getId());
                if (dto != null) {
                    // 待发送数为多选发送对中尚未生成明细的数量
                    Set<String> sendPair = multiSelectService.queryMultiSelectSendPair(task);
                    Set<String> oldSendPair = taskId2SendPair.getOrDefault(task.getId(), Sets.newHashSet());
                    Collection<String> unionSet = CollectionUtils.union(sendPair, oldSendPair);
                    Collection<String> notCreateSet = CollectionUtils.subtract(unionSet, oldSendPair);

                    dto.setTobeSendTaskNum(notCreateSet.size());
                    dto.calAllTaskNumAndComplateTaskNum();
                } else {
                    dto = new MsgGroupSendTaskProcessRespDto();
                    dto.setTobeSendTaskNum(task.getSendCount());
                    dto.calAllTaskNumAndComplateTaskNum();
                }
            } else {
                dto = taskId2Dto.get(task.getId());
            }
            // A later task with the same number overwrites an earlier one in the map.
            respDtoMap.put(task.getNum(), dto);
        }
        return respDtoMap;
    }

    @Override
    public void statusExport(GroupSendDetailStatusReq req, HttpServletResponse response) throws IOException {
        // Exports the rows taskStatus returns for this request, so its filters and paging apply,
        // after collapsing statuses into the labels shown in the sheet.
        List<GroupSendDetailStatusRespDto> statusRespDtos = taskStatus(req);

        statusRespDtos.stream().forEach(item -> {
            if (Objects.nonNull(item.getStatusValue())) {
                // Failed and expired rows are both labelled with the SEND_FAIL description; rows
                // with other statuses keep the label taskStatus gave them.
                SendStatus type = SendStatus.getType(item.getStatusValue());
                List<Integer> failType = Lists.newArrayList(SendStatus.SEND_FAIL.getValue(), SendStatus.ALREADY_EXPIRE.getValue());
                if (failType.contains(type.getValue())) {
                    item.setStatusStr(SendStatus.SEND_FAIL.getDesc());
                }
                // Only rows whose status is TO_BE_SEND get its description here; the list contains
                // no other value.
                List<Integer> toBeSend = Lists.newArrayList(SendStatus.TO_BE_SEND.getValue(), SendStatus.TO_BE_SEND.getValue());
                if (toBeSend.contains(type.getValue())) {
                    item.setStatusStr(SendStatus.TO_BE_SEND.getDesc());
                }

            }
        });


        // Writes the workbook directly into the servlet response with the headers below as
        // columns; an IOException from the writer propagates to the caller.
        BackendExcelUtils.doListToExcel(response, statusRespDtos, buildExportHeader(), "群发详情", "群发详情");

    }

    /**
     * Each header pairs a GroupSendDetailStatusRespDto property name with its column title, so
     * renaming one of those properties requires changing the matching entry here.
     */
    private List<ExcelHeader> buildExportHeader() {
        List<ExcelHeader> headers = Lists.newArrayList();
        headers.add(new ExcelHeader("sendWeworkNickName", "发送方"));
        headers.add(new ExcelHeader("receiveName", "接收方"));
        headers.add(new ExcelHeader("sendTime", "可发送开始时间"));
        headers.add(new ExcelHeader("deadlineTime", "可发送截止时间"));
        headers.add(new ExcelHeader("sendCompleteTime", "实际发送时间"));
        headers.add(new ExcelHeader("statusStr", "消息发送状态"));
        headers.add(new ExcelHeader("remark", "失败原因"));
        return headers;

    }

    /**
     * Copies task fields into a list row; updater and creator names come from the preloaded map
     * and fall back to an empty string when the user is unknown.
     */
    private GroupSendTaskListRespDto buildGroupSendTaskListRespDto(Map<Long, WeworkUserInfo> userId2EntityMap, MessageGroupSendTask task, MsgGroupSendTaskProcessRespDto dto, List<WeworkUserNameRespDto> list, Date finishTime, int stopSend) {
        GroupSendTaskListRespDto item = new GroupSendTaskListRespDto();
        item.setTaskNum(task.getNum());
        item.setFkTaskId(task.getFkTaskId());
        // The stored send status goes through getTypeForWeb before being returned, so the row can
        // carry a different status value than the task row holds.
        item.setSendStatus(SendStatus.getTypeForWeb(task.getSendStatus()).getValue());
        item.setSendTime(task.getSendTime());
        item.setSendType(task.getSendType());
        item.setFkType(task.getFkType());
        item.setContent(task.getContent());
        item.setDeadlineTime(task.getDeadline());
        item.setTaskName(task.getName());
        item.setTaskStatus(task.getTaskStatus());
        item.setQueryType(task.getQueryType());
        WeworkUserInfo userInfo = userId2EntityMap.get(task.getUpdateBy());
        item.setUpdatorName(userInfo != null ? userInfo.getNameFirst() : "");
        item.setUpdateTime(task.getUpdateTime());
        WeworkUserInfo creatorInfo = userId2EntityMap.get(task.getCreateBy());
        item.setCreatorName(creatorInfo != null ? creatorInfo.getNameFirst() : "");
        item.setCreateTime(task.getCreateTime());
        item.setTaskType(task.getTaskType());
        item.setProcessDto(dto);
        item.setWeworkUserList(list);
        item.setTaskId(task.getId());
        item.setFinishTime(finishTime);
        item.setStopSendStatus(stopSend);

        return item;
    }


    /**
     * Returns per-recipient rows for one task, picking the source by task type, send status,
     * whether detail rows exist and the status filter: a member list, a cached recipient preview,
     * or stored detail rows.
     */
    @Override
    public List<GroupSendDetailStatusRespDto> taskStatus(GroupSendDetailStatusReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("taskStatus with req={},operatorId={}", req, currentUserInfo.getId());
        // A blank task number returns an empty list before validation runs.
        if (StringUtils.isBlank(req.getTaskNum())) {
            return Lists.newArrayList();
        }
        req.validate();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null || task.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务不存在");
        }
        // Only whether at least one detail row exists matters; the returned id is otherwise
        // unused.
        Long existsDetailId = groupSendDetailMapper.existsTask(task.getId());
        List<GroupSendDetailStatusRespDto> result = Lists.newArrayList();
        // Client tasks that have not reached SENDING, queried with no filter or with TO_BE_SEND,
        // are listed as one row per sending member rather than one per recipient.
        if (task.getTaskType().equals(GroupSendTaskType.CLIENT.getValue())) {
            if (task.getSendStatus() < SendStatus.SENDING.getValue() && (Objects.isNull(req.getDetailStatus()) || req.getDetailStatus().equals(SendStatus.TO_BE_SEND.getValue()))) {
                return fillSendWeworkUserInfo(req, task, result);
            }
        }

        // Details exist and the task has not started: a TO_BE_SEND filter reads the recipient
        // preview and falls back to the rows gathered so far, an ALREADY_SEND filter reads detail
        // rows, and any other filter returns an empty list.
        if (existsDetailId != null && task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue() && !task.getTaskStatus().equals(GroupSendTaskType.CLIENT.getValue()) && req.getDetailStatus() != null) {
            //有detail且未开始
            if (req.getDetailStatus().equals(SendStatus.TO_BE_SEND.getValue())) {
                List<GroupSendDetailStatusRespDto> result1 = queryNotStartDetail(req, currentUserInfo, task, result);
                return result1 != null ? result1 : result;
            } else if (req.getDetailStatus().equals(SendStatus.ALREADY_SEND.getValue())) {
                // 已发送状态
                queryDetail(req, task, result);
                return result;
            }
            return result;
        } else if (existsDetailId == null && task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue() && !task.getTaskStatus().equals(GroupSendTaskType.CLIENT.getValue())) {
            //无detail且未开始
            if (task.getFkType().equals(GroupSendFkType.UN_ARRIVE_MEETING.getType())) {
                // Tasks linked to absent meeting attendees return an empty list until their
                // details exist.
                return Lists.newArrayList();
            }
            // A null from the preview means no cached recipients were found, so control falls
            // through to the detail query below.
            List<GroupSendDetailStatusRespDto> result1 = queryNotStartDetail(req, currentUserInfo, task, result);
            if (result1 != null) {
                return result1;
            }
        }
        queryDetail(req, task, result);
        return result;
    }

    /**
     * 查询未开始发送的明细数据
     */
    private List<GroupSendDetailStatusRespDto> queryNotStartDetail(GroupSendDetailStatusReq req,
                                                                   CurrentUserInfo currentUserInfo, MessageGroupSendTask task,
                                                                   List<GroupSendDetailStatusRespDto> result) {
        //查询的状态中没有未开始的数据
        if (Objects.nonNull(req.getDetailStatus()) && !req.getDetailStatus().equals(SendStatus.TO_BE_SEND.getValue())) {
            // A filter other than TO_BE_SEND cannot match a preview in which every row is
            // to-be-sent, so the list is returned as it was passed in.
            return result;
        }

        //已有查询结果时从缓存中读取
        if (StringUtils.isNotBlank(task.getQueryRequestId()) && getResultFromCache(req, task, result, task.getQueryRequestId())) {
            // When the task already has a query request id whose store exists, the stored
            // recipients are used and nothing is recomputed.
            return result;
        }

        // Otherwise the saved request is read back from paramsJson, its query is reset, and the
        // recipient search is rerun to produce a fresh store.
        List<RemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
        AtomicReference<String> requestIdStore = new AtomicReference<>();
        AddOrModReq req1 = null;

        try {
            //获取前度的筛选条件
            req1 = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
        } catch (IOException ignored) {
        }

        //重置查询条件
        req1.resetQuery();

        int sendCount = 0;
        // Client tasks and corporate-API chatroom tasks skip the search; every other type runs it
        // and persists the new count and request id on the task row, so the next call hits the
        // cache above.
        if (!task.getTaskType().equals(GroupSendTaskType.CLIENT.getValue()) &&
                (task.getTaskType() != GroupSendTaskType.QYAPI.getValue() || !task.getQueryType().equals(QueryType.CHAT_ROOM.getType()))) {
            sendCount = groupSendWrapService.buildRemindDetailReqDtos(req1, currentUserInfo, remindDetailReqDtos, requestIdStore);
            //更新发送数量和拉去sendCount的requestId
            task.setSendCount(sendCount);
            task.setQueryRequestId(requestIdStore.get());
            groupSendTaskMapper.updateByPrimaryKeySelective(task);
        }

        //企业API群聊任务只返回发送员工信息
        if (task.getTaskType().equals(GroupSendTaskType.QYAPI.getValue()) && task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
            // Corporate-API chatroom tasks are listed per sending member, since no recipient store
            // is built for them here.
            return fillSendWeworkUserInfo(req, task, result);
        }

        //返回新的查询结果
        if (getResultFromCache(req, task, result, requestIdStore.get())) {
            // The fresh store is read with the id buildRemindDetailReqDtos put into
            // requestIdStore; a null return tells taskStatus to fall back to detail rows.
            return result;
        }

        return null;
    }

    /**
     * 按发送员工构建未开始的明细列表
     */
    private List<GroupSendDetailStatusRespDto> fillSendWeworkUserInfo(GroupSendDetailStatusReq req, MessageGroupSendTask task,
                                                                      List<GroupSendDetailStatusRespDto> result) {
        // Builds one TO_BE_SEND row per sending member: either the single member named in the
        // request or every member in the task's saved request.
        List<String> weworkUserNums = new ArrayList<>();
        if (StringUtils.isNotBlank(req.getWeworkUserNum())) {
            weworkUserNums.add(req.getWeworkUserNum());
        } else {
            AddOrModReq req1 = null;
            try {
                req1 = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
                // A paramsJson that fails to parse is logged and leaves the member list empty, so
                // no rows are returned.
                weworkUserNums.addAll(req1.getWeworkUserNums());
            } catch (IOException e) {
                log.error("fillSendWeworkUserInfo,paramsJson error", e);
            }

        }
        // Names are looked up once for all members; a member with no name entry gets an empty
        // nickname.
        Map<String, WeworkUserNameRespDto> userNum2Dto = weworkUserService.getWeworkUserNames(weworkUserNums).stream().collect(Collectors
                .toMap(WeworkUserNameRespDto::getWeworkUserId, Function.identity()));
        List<String> pageList = null;
        if (req.getPageDto() != null) {
            PageDto pageDto = req.getPageDto();
            // Pages by clamping both ends to the list size. Example: 25 members, offset 20 and
            // pageSize 10 give subList(20, 25), five rows; offset 30 gives subList(25, 25), an
            // empty page instead of an exception.
            int start = Math.min(pageDto.getOffset(), weworkUserNums.size());
            int end = Math.min(pageDto.getPageSize() + pageDto.getOffset(), weworkUserNums.size());
            pageList = weworkUserNums.subList(start, end);
        } else {
            pageList = weworkUserNums;
        }

        for (String weworkUserNum : pageList) {
            GroupSendDetailStatusRespDto dto = new GroupSendDetailStatusRespDto();
            if (task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
                dto.setTargetType(ReceiveType.CHATROOM.getType());
            } else {
                dto.setTargetType(ReceiveType.CONTACT.getType());
            }
            dto.setStatusValue(SendStatus.TO_BE_SEND.getValue());
            dto.setStatusStr(SendStatus.TO_BE_SEND.getDesc());
            // These rows have no detail id, completion time or receiver; the target type follows
            // the task's query type.
            dto.setId(null);
            dto.setSendTime(task.getSendTime());
            dto.setDeadlineTime(task.getDeadline());
            dto.setSendCompleteTime(null);
            WeworkUserNameRespDto dto1 = userNum2Dto.get(weworkUserNum);
            dto.setSendWeworkNickName(dto1 == null ? "" : dto1.getUserName());
            dto.setTaskType(task.getTaskType());
            dto.setContent(task.getContent());
            result.add(dto);
        }

        if (req.getPageDto() != null) {
            // The total is the full member count, not the size of the page.
            req.getPageDto().setCount(weworkUserNums.size());
        }
        return result;
    }

    /**
     * 从缓存中获取明细数据
     */
    private boolean getResultFromCache(GroupSendDetailStatusReq req, MessageGroupSendTask task,
                                       List<GroupSendDetailStatusRespDto> result, String requestId) {
        // Reads the temp store for the given request id and appends contact or chatroom rows to
        // result according to the stored query type; true means the rows came from the store.
        WeworkTmpStore tmpStore = weworkTmpStoreMapper.queryByRequestId(requestId);
        //按缓存的查询类型解析明细
        if (tmpStore != null) {
            // Types 1 and 3 are parsed as contact lists and type 2 as a chatroom list; any other
            // type, or no store at all, returns false so the caller builds afresh or falls back.
            switch (tmpStore.getQueryType()) {
                case 1:
                case 3:
                    contactDetailList(req, task, result, tmpStore);
                    return true;
                case 2:
                    chatroomDetailList(req, task, result, tmpStore);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * 从群发明细中获取数据
     */
    private void queryDetail(GroupSendDetailStatusReq req, MessageGroupSendTask task, List<GroupSendDetailStatusRespDto> result) {
        // Reads stored detail rows for the task, paged and optionally filtered, and turns each
        // into a response row with receiver names, sender nickname and personalised content.
        List<Integer> detailsStatusList = Lists.newArrayList();
        //按明细状态过滤
        if (req.getDetailStatus() != null) {
            // Some filters widen: ALREADY_EXPIRE also matches SEND_FAIL, and TO_BE_SEND also
            // matches SENDING, so the failed and pending views each cover two stored statuses.
            if (req.getDetailStatus().equals(SendStatus.ALREADY_EXPIRE.getValue())) {
                detailsStatusList.add(SendStatus.ALREADY_EXPIRE.getValue());
                detailsStatusList.add(SendStatus.SEND_FAIL.getValue());
            } else if (req.getDetailStatus().equals(SendStatus.TO_BE_SEND.getValue())) {
                detailsStatusList.add(SendStatus.TO_BE_SEND.getValue());
                detailsStatusList.add(SendStatus.SENDING.getValue());
            } else {
                detailsStatusList.add(req.getDetailStatus());
            }
        } else {
            //如果查询的状态不存在，不过滤
            detailsStatusList = null;
        }
        // A null status list means the mapper query applies no status filter.
        List<MessageGroupSendDetail> list = groupSendDetailMapper.queryByTaskId(task.getId(), detailsStatusList
                , req.getWeworkUserNum(), req.getPageDto());
        //分页总条数
        if (req.getPageDto() != null) {
            // The count query uses the same task, statuses and member, so the total matches the
            // paged list.
            int count = groupSendDetailMapper.queryCountByTaskId(task.getId(), detailsStatusList, req.getWeworkUserNum());
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(list.size());
        }

        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        //保存发送到群聊
        Map<Long, String> detailId2RoomStr = Maps.newHashMap();

        // Details whose sendTarget holds comma-separated chatroom ids keep that string by detail
        // id, to be turned into names below.
        Map<Long, String> detailId2SendTarget = list.stream().filter(a -> StringUtils.isNotBlank(a.getSendTarget())).collect(Collectors.toMap(a -> a.getId(), a -> a.getSendTarget()));
        //获取需要发送进的群聊数据
        Set<String> targetChatroomIds = list.stream().filter(a -> StringUtils.isNotBlank(a.getSendTarget()))
                .map(a -> StringUtils.split(a.getSendTarget(), ",")).flatMap(a -> Arrays.stream(a)).collect(Collectors.toSet());
        // All ids are resolved with one chatroom lookup; each detail's names are joined back with
        // commas and unknown ids are skipped. Example: sendTarget "r1,r2" where only r1 is known
        // gives just r1's name.
        if (CollectionUtils.isNotEmpty(targetChatroomIds)) {
            List<WeworkChatRoom> chatRoomList = chatRoomService.selectRoomList(task.getCorpId(), task.getBizId(), targetChatroomIds);
            Map<String, WeworkChatRoom> chatroomId2Item = chatRoomList.stream().collect(Collectors.toMap(a -> a.getWeworkRoomId(), a -> a));
            detailId2SendTarget.forEach((detailId, sendTargetStr) -> {
                String[] targets = sendTargetStr.split(",");
                List<String> targetNames = Lists.newArrayList();
                for (String target : targets) {
                    WeworkChatRoom room = chatroomId2Item.get(target);
                    if (room != null) {
                        targetNames.add(room.getName());
                    }
                }
                detailId2RoomStr.put(detailId, StringUtils.join(targetNames, ","));
            });
        }
        Set<String> sendWeworkNum = list.stream().map(a -> a.getSendWeworkNum()).collect(Collectors.toSet());
        Map<String, WeworkUserNameRespDto> userNum2Dto = weworkUserService.getWeworkUserNames(Lists.newArrayList(sendWeworkNum)).stream().collect(Collectors
                .toMap(WeworkUserNameRespDto::getWeworkUserId, Function.identity()));
        List<String> receiverIds = list.stream().map(a -> a.getReceiveId()).collect(Collectors.toList());
        Map<String, WeworkChatRoom> chatroomId2Entity = null;
        Map<String, UserContactInfo> contactId2Entity = null;
        // Receivers are resolved as chatrooms or as contacts by the task's query type, not by each
        // detail's receive type, so only one of the two maps is filled.
        if (task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
            List<WeworkChatRoom> chatRoomList = chatRoomService.selectRoomList(task.getCorpId(), task.getBizId(), receiverIds);
            chatroomId2Entity = chatRoomList.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, Function.identity()));
        } else {
            // Contact info is looked up by (sender, receiver) pairs, so name and avatar come from
            // the relation between that member and that contact.
            List<ContactWeworkNumPair> contactWeworkNumPairs = list.stream().map(a -> new ContactWeworkNumPair(a.getSendWeworkNum(),a.getReceiveId())).collect(Collectors.toList());
            contactId2Entity = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(task.getCorpId(), null, contactWeworkNumPairs)
                    .stream().collect(Collectors.toMap(UserContactInfo::getContactId, Function.identity()));
        }
        for (MessageGroupSendDetail item : list) {
            GroupSendDetailStatusRespDto dto = new GroupSendDetailStatusRespDto();
            //会议任务替换自定义内容占位符
            if (task.getFkType().equals(GroupSendFkType.MEETING.getType()) && StringUtils.isNotBlank(item.getExtField1())) {
                // Meeting tasks whose detail has an extField1 get that per-recipient string
                // inserted into the stored content.
                dto.setContent(task.getContent().replace("${customstr}", item.getExtField1()));
            } else {
                dto.setContent(task.getContent());
            }
            dto.setTargetType(item.getReceiveType());
            if (item.getReceiveType().equals(ReceiveType.CHATROOM.getType())) {
                // Chatroom details whose receiveId is "emptyReceiverId" show the joined names of
                // their sendTarget rooms instead of one room.
                if (StringUtils.equals(item.getReceiveId(), "emptyReceiverId")) {
                    String roomStr = detailId2RoomStr.get(item.getId());
                    dto.setReceiveName(StringUtils.isNotBlank(roomStr) ? roomStr : "");
                } else {
                    WeworkChatRoom chatRoom = chatroomId2Entity.get(item.getReceiveId());
                    dto.setCorpName("");
                    dto.setReceiveAvatar("");
                    if (chatRoom != null) {
                        dto.setReceiveName(chatRoom.getName());
                    }else {
                        dto.setReceiveName("");
                    }
                }
            } else {
                // When the query type is chatroom the contact map is null, and contact rows get no
                // receiver fields set.
                if (contactId2Entity != null) {
                    UserContactInfo contact = contactId2Entity.get(item.getReceiveId());
                    if (contact != null) {
                        dto.setCorpName(contact.getCorpName());
                        dto.setReceiveAvatar(contact.getAvatar());
                        dto.setReceiveName((contact.getRemarkFirst()));
                        dto.setCustomerNum(contact.getCustomerNum());
                    } else {
                        dto.setReceiveName("");
                        dto.setCorpName("");
                        dto.setReceiveAvatar("");
                    }
                }

            }
            // Status text comes from SendStatus; the remark is blank for sent rows and otherwise
            // carries the stored remark, which the export shows as the failure reason.
            dto.setStatusValue(item.getStatus());
            SendStatus sendStatus = SendStatus.getType(item.getStatus());
            dto.setStatusStr(sendStatus.getDesc());


            dto.setId(item.getId());
            dto.setSendTime(task.getSendTime());
            dto.setDeadlineTime(task.getDeadline());
            dto.setSendCompleteTime(item.getSendCompleteTime());
            WeworkUserNameRespDto dto1 = userNum2Dto.get(item.getSendWeworkNum());
            dto.setSendWeworkNickName(dto1 == null ? "" : dto1.getUserName());
            dto.setTaskType(item.getTaskType());
            dto.setRemark(SendStatus.ALREADY_SEND.equals(sendStatus) ? "" : item.getRemark());
            result.add(dto);
        }
    }

    /**
     * 从缓存数据构建客户明细
     */
    private void contactDetailList(GroupSendDetailStatusReq req, MessageGroupSendTask task,
                                   List<GroupSendDetailStatusRespDto> result, WeworkTmpStore tmpStore) {
        //通过分页获取部分数据
        String contactJson = tmpStore.getStoreBody();
        // Parses the cached contact list written by the recipient search, one entry per contact
        // and member pair.
        List<SelectedContact2WeworkUserDto> contactList = JSONArray.parseArray(contactJson, SelectedContact2WeworkUserDto.class);
        Function<SelectedContact2WeworkUserDto, String> contactFunction = SelectedContact2WeworkUserDto::getContactId;
        //分页结果
        contactList = multiSelectService.pageResult(req.getPageDto(), contactList, contactFunction);
        // pageResult receives the request's PageDto with contact id as key; an empty page ends the
        // method without adding rows.
        if (CollectionUtils.isEmpty(contactList)) {
            return;
        }
        // The member filter runs after paging, so it narrows the current page. Example: a page of
        // 10 entries of which 3 belong to the requested member yields 3 rows, not a full page for
        // that member.
        if (StringUtils.isNotBlank(req.getWeworkUserNum())) {
            contactList = contactList.stream().filter(x -> req.getWeworkUserNum().equals(x.getWeworkNum())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(contactList)) {
                return;
            }
        }


        // Corporate name and remark come from the relation table; the avatar comes from the cached
        // entry.
        List<ContactWeworkNumPair> contactWeworkNumPairs = contactList.stream().map(a -> new ContactWeworkNumPair(a.getWeworkNum(), a.getContactId())).collect(Collectors.toList());
        Map<String, UserContactInfo> contactId2Entity = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(task.getCorpId(), null, contactWeworkNumPairs)
                .stream().collect(Collectors.toMap(UserContactInfo::getContactId, Function.identity()));
        for (SelectedContact2WeworkUserDto item : contactList) {

            GroupSendDetailStatusRespDto dto = new GroupSendDetailStatusRespDto();
            dto.setContent(task.getContent());
            // Target type 0 marks contact rows here, against 1 for chatroom rows in
            // chatroomDetailList.
            dto.setTargetType(0);
            UserContactInfo weworkContact = contactId2Entity.get(item.getContactId());
            if (weworkContact != null) {
                dto.setCorpName(weworkContact.getCorpName());
                // The remark is preferred, with the original name used when the remark is blank; a
                // contact missing from the relation lookup leaves these fields unset.
                dto.setReceiveName(StringUtils.isNotBlank(weworkContact.getRemark()) ? weworkContact.getRemark() : weworkContact.getOriginName());
                dto.setReceiveAvatar(item.getContactAvatar());
            }
            dto.setStatusValue(SendStatus.TO_BE_SEND.getValue());
            dto.setSendCompleteTime(null);
            dto.setSendTime(task.getSendTime());
            dto.setDeadlineTime(task.getDeadline());
            dto.setSendWeworkNickName(item.getWeworkName());
            result.add(dto);
        }
    }

    /**
     * 从缓存数据构建群聊明细
     */
    private void chatroomDetailList(GroupSendDetailStatusReq req, MessageGroupSendTask task,
                                    List<GroupSendDetailStatusRespDto> result, WeworkTmpStore tmpStore) {
        //通过分页获取部分数据
        String chatroomJson = tmpStore.getStoreBody();
        // Parses the cached chatroom list; each entry already carries room and member names, so no
        // further lookups are made.
        List<SelectedChatroom2WeworkUserDto> chatroomList = JSONArray.parseArray(chatroomJson, SelectedChatroom2WeworkUserDto.class);
        Function<SelectedChatroom2WeworkUserDto, String> chatroomFunction = SelectedChatroom2WeworkUserDto::getChatroomId;
        //分页结果
        chatroomList = multiSelectService.pageResult(req.getPageDto(), chatroomList, chatroomFunction);
        // As with contacts, paging happens before the member filter.
        if (StringUtils.isNotBlank(req.getWeworkUserNum())) {
            chatroomList = chatroomList.stream().filter(x -> req.getWeworkUserNum().equals(x.getWeworkNum())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(chatroomList)) {
                return;
            }
        }


        for (SelectedChatroom2WeworkUserDto item : chatroomList) {
            GroupSendDetailStatusRespDto dto = new GroupSendDetailStatusRespDto();
            dto.setContent(task.getContent());
            dto.setTargetType(1);
            dto.setCorpName("");
            dto.setReceiveAvatar("");
            dto.setReceiveName(item.getChatroomName());
            dto.setStatusValue(SendStatus.TO_BE_SEND.getValue());
            dto.setSendCompleteTime(null);
            dto.setSendTime(task.getSendTime());
            dto.setDeadlineTime(task.getDeadline());
            dto.setSendWeworkNickName(item.getWeworkName());
            result.add(dto);
        }
    }

    /**
     * Returns the request the task was saved with, refreshed for editing: meeting invite type,
     * member details, recomputed exclusions for absent-attendee tasks and, for non-client tasks,
     * selection data refilled by GroupSendFillService.
     */
    @Override
    public AddOrModReq taskParamDetail(IdReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("taskParamDetail with req={},operatorId={}", req, currentUserInfo.getId());
        req.validate();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        // Returns null when the task is missing or its isDeleted value is null.
        if (Objects.isNull(task) || task.getIsDeleted() == null) {
            return null;
        }
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();

        AddOrModReq result = null;
        try {
            result = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
        } catch (IOException e) {
        }
        // Meeting tasks take the invite info type from the meeting row at read time, not from the
        // saved request.
        if (task.getFkType().equals(GroupSendFkType.MEETING.getType())) {
            Meeting meeting = meetingMapper.selectByPrimaryKey(task.getFkTaskId());
            result.setInviteInfoType(meeting.getInviteInfoType());
            log.info("taskParamDetail get meeting: {}", task.getFkTaskId());
        }
        result.setTaskNum(task.getNum());
        result.setSendCount(task.getSendCount());
        if (CollectionUtils.isNotEmpty(result.getWeworkUserNums())) {
            List<WeworkUserDto> weworkUserDtos = weworkUserService.queryWeworkUserInfoByNums(Lists.newArrayList(result.getWeworkUserNums()));
            result.setWeworkUserInfos(weworkUserDtos);
        }
        // For tasks linked to absent meeting attendees the contact selection is rebuilt by convert
        // from the task's detail rows.
        if (task.getFkType().equals(GroupSendFkType.UN_ARRIVE_MEETING.getType())) {
            //需要特殊处理,转换拿到所有未到客户
            MultiSearchContactReq contactReq = convert(task, result.getGroupsendContact());
            result.setGroupsendContact(contactReq);
        }
        // The query type in the saved request picks which selection is refilled; corporate-API
        // chatroom tasks have their chatroom selection set to null instead.
        if (task.getTaskType() != GroupSendTaskType.CLIENT.getValue()) {  //非客户端群发才需要补偿信息
            switch (QueryType.getByType(result.getQueryType())) {
                case QRCODE:
                    result.setGroupsendQrCodeContact(fillService.fillQrCode(bizId, corpId, result.getGroupsendQrCodeContact()));
                    break;
                case CONTACT: {
                    result.setGroupsendContact(fillService.fillContact(bizId, corpId, result.getGroupsendContact()));
                    break;
                }
                case CHAT_ROOM: {
                    if (!task.getTaskType().equals(GroupSendTaskType.QYAPI.getValue())) {
                        result.setGroupsendChatRoom(fillService.fillChatroom(corpId, result.getGroupsendChatRoom()));
                    } else {
                        result.setGroupsendChatRoom(null);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Rebuilds a contact selection for an absent-attendee task from its detail rows: the senders
     * become the members, and the exclusion set grows by the contact ids searchAllContact returns.
     */
    public MultiSearchContactReq convert(MessageGroupSendTask task, MultiSearchContactReq originMultiContact) {
        List<MessageGroupSendDetail> sendDetails = groupSendDetailMapper.queryByTaskId(task.getId(), null, null, null);
        // Receivers and senders are taken from every detail row of the task, with no status filter
        // and no paging.
        Set<String> alreadyReceiveContactIds = sendDetails.stream().map(item -> item.getReceiveId()).collect(Collectors.toSet());
        Set<String> sendWeworkNum = sendDetails.stream().map(item -> item.getSendWeworkNum()).collect(Collectors.toSet());
        Map<String, String> weworkUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(sendWeworkNum);
        // An empty number-to-id map is only logged; the search then runs with no member ids.
        if (MapUtils.isEmpty(weworkUserNum2IdMap)) {
            log.warn("根据weworkUserNums:{}未获取到weworkUserIds", sendWeworkNum);
        }
        Collection<String> weworkUserIds = weworkUserNum2IdMap.values();
        // onlyVip is 1 for the three VIP task types and 0 otherwise.
        Integer onlyVip = 0;
        if (vipGroupSend.contains(task.getTaskType())) {
            onlyVip = 1;
        }
        List<WeworkContactRelation> allContactRel = multiSelectService.searchAllContact(task.getCorpId(), weworkUserIds, alreadyReceiveContactIds, onlyVip);
        Set<String> allContactIds = allContactRel.stream().map(WeworkContactRelation::getContactId).collect(Collectors.toSet());

        // A null original selection is replaced by an empty request, so the result is never null;
        // existing exclusions are kept and merged into the new set.
        MultiSearchContactReq groupsendContact = Optional.ofNullable(originMultiContact).orElseGet(MultiSearchContactReq::new);
        if (CollectionUtils.isNotEmpty(groupsendContact.getExcludeContactIds())) {
            allContactIds.addAll(groupsendContact.getExcludeContactIds());
        }
        // The merged set replaces the exclusions, and the member list is replaced by the detail
        // senders.
        groupsendContact.setExcludeContactIds(allContactIds);
        groupsendContact.setWeworkUserNums(Lists.newArrayList(sendWeworkNum));
        return groupsendContact;
    }

    /**
     * Marks one detail as sent by hand and then re-derives the task's overall status; outcomes are
     * returned as code 1 with a reason or code 0 on success rather than thrown.
     */
    @Override
    public GroupSendMarkResp markSend(GroupSendMarkReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("markSend with req={},operatorId={}", req, currentUserInfo);
        req.validate();
        MessageGroupSendDetail groupSendDetail = groupSendDetailMapper.selectByPrimaryKey(req.getDetailId());
        if (groupSendDetail == null || groupSendDetail.getIsDeleted() == 1) {
            return new GroupSendMarkResp(1, "detail不存在");
        }
        MessageGroupSendTask task = groupSendTaskMapper.selectByPrimaryKey(groupSendDetail.getTaskId());
        if (task == null || task.getIsDeleted() == 1) {
            return new GroupSendMarkResp(1, "任务不存在");
        }
        // A task that is already ALREADY_SEND cannot be marked further.
        if (task.getSendStatus().equals(SendStatus.ALREADY_SEND.getValue())) {
            return new GroupSendMarkResp(1, "任务已结束");
        }
        // For meeting tasks the invite bookkeeping is handed to the pool, usually running
        // alongside the marking; with a full pool it runs on this thread first. Its failures are
        // only logged and do not change the response.
        if (GroupSendFkType.MEETING.getType() == task.getFkType().intValue()) {
            threadPool.submit(() -> {
                try {
                    doBusinessByMeetingDelivery(task, groupSendDetail);
                } catch (Exception e) {
                    log.error("markSend,doBusinessByMeetingDelivery error", e);
                }
            });
        }
        // The detail is marked ALREADY_SEND before the counts are read, so the counts include this
        // change.
        groupSendDetailService.updateSendCompleteByIds(task, Lists.newArrayList(req.getDetailId()), SendStatus.ALREADY_SEND.getValue());
        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(Lists.newArrayList(task.getId()), null, null);
        // A SENDING task becomes ALREADY_SEND when expired plus finished equals all, e.g. all 5 =
        // expired 1 + finished 4. A TO_BE_SEND task becomes SENDING once fewer than all details
        // are to-be-sent, e.g. all 5 with 4 to-be-sent.
        Id2StatusCount id2StatusCount = id2StatusCounts.get(0);
        //判断整体发送任务是否完成
        if (task.getSendStatus().equals(SendStatus.SENDING.getValue())
                && id2StatusCount.getAllCount().equals(id2StatusCount.getExpireCount() + id2StatusCount.getFinishedCount())) {
            groupSendTaskService.updateGroupSendTask(task, null, SendStatus.ALREADY_SEND.getValue());
        } else if (task.getSendStatus().equals(SendStatus.TO_BE_SEND.getValue())
                && id2StatusCount.getAllCount() > id2StatusCount.getTobeSendCount()) {
            groupSendTaskService.updateGroupSendTask(task, null, SendStatus.SENDING.getValue());
        }

        // Reports the receiver as EXECUTED to the SOP status service with the current time,
        // whatever status the task ended with.
        sopTaskStatusService.sendSopTaskStatusMsg(task.getId(), groupSendDetail.getId(), SopTaskType.GROUP_SEND, groupSendDetail.getReceiveId(), TaskRunStatusEnum.EXECUTED.getStatus(), null, new Date());

        return new GroupSendMarkResp(0, "标记成功");
    }

    /**
     * Links the recipient to the meeting's encrypted parameter after a meeting message is marked
     * sent; a missing contact, unionid, meeting or parameter row ends it with a log line.
     */
    private void doBusinessByMeetingDelivery(MessageGroupSendTask task, MessageGroupSendDetail groupSendDetail) {
        log.info("doBusinessByMeetingDelivery,taskId:{},groupSendDetail:{}", task.getId(), groupSendDetail.getId());
        WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(task.getBizId(),task.getCorpId(),groupSendDetail.getReceiveId());
        if(weworkContact==null){
            log.info("doBusinessByMeetingDelivery,weworkContact is null");
            return;
        }
        if(StringUtils.isBlank(weworkContact.getUnionid())){
            log.info("doBusinessByMeetingDelivery,weworkContact unionId is null");
            return;
        }
        Meeting meeting = meetingMapper.selectByPrimaryKey(task.getFkTaskId());
        if(meeting==null){
            log.info("doBusinessByMeetingDelivery,meeting is null");
            return;
        }
        String extField1 = groupSendDetail.getExtField1();
        // Removing every "&customstr=" from extField1 leaves the value looked up as the parameter
        // number; e.g. "&customstr=abc" becomes "abc".
        String customerStr = extField1.replaceAll("&customstr=", "");

        ParamEncry select = new ParamEncry();
        select.setNum(customerStr);
        // Only parameter rows of type 1 with that number match.
        select.setType(NumberUtils.INTEGER_ONE);
        ParamEncry paramEncry = paramEncryMapper.selectOne(select);
        if(paramEncry==null){
            log.info("doBusinessByMeetingDelivery,meetingParams is null");
            return;
        }
        // Records the contact-to-parameter relation, then caches the parameter under the contact's
        // unionid until the meeting's end time.
        meetingCusParamEncryRelService.insertWhenInsertParamEncry(meeting.getBizId(),customerStr,meeting.getId(),weworkContact.getContactId(),0L);
        meetingCacheService.setMeetingParamWhenSidebarGenInvite(meeting.getBizId(),meeting.getId(),weworkContact.getUnionid(), paramEncry, meeting.getEndTime());
    }

    /**
     * Batch form of the promotion rules in markSend for the given task ids; an empty collection
     * returns without any query.
     */
    @Override
    public void updateTaskStatus(Collection<Long> taskIds) {
        log.info("updateTaskStatus with taskIds={}", taskIds);
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        Map<Long, MessageGroupSendTask> taskId2Task = groupSendTaskMapper.queryByIds(taskIds).stream().collect(Collectors.toMap(task -> task.getId(), task -> task));
        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(taskIds, null, null);
        for (Id2StatusCount id2StatusCount : id2StatusCounts) {
            MessageGroupSendTask task = taskId2Task.get(id2StatusCount.getId());
            //判断整体发送任务是否完成
            if (task.getSendStatus().equals(SendStatus.SENDING.getValue())
                    && id2StatusCount.getAllCount().equals(id2StatusCount.getExpireCount() + id2StatusCount.getFinishedCount())) {
                groupSendTaskService.updateGroupSendTask(task, null, SendStatus.ALREADY_SEND.getValue());
            } else if (task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue() && id2StatusCount.getAllCount() > id2StatusCount.getTobeSendCount()) {
                groupSendTaskService.updateGroupSendTask(task, null, SendStatus.SENDING.getValue());
            }
        }
    }

    /**
     * Builds the sidebar list of tasks a member still has to send, in the order the task query
     * returns, with progress and a limited number of target previews per task.
     */
    @Override
    public List<SendListResp> sendList(SendListReq req) {
        StopWatchDto timer = new StopWatchDto("sendList", true, log);
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        // Without a member number the logged-in member's number is looked up; the corp id likewise
        // defaults to the login's corp.
        if (StringUtils.isEmpty(req.getWeworkUserNum())) {
            timer.start("getWeworkUserNumById");
            String weworkUserNum = weworkUserService.getWeworkUserNumById(currentUserInfo.getCorpId(), currentUserInfo.getWeworkUserId());
            timer.stop();
            req.setWeworkUserNum(weworkUserNum);
        }
        // 如果corpId为空，则使用登陆用户的corpId
        if (req.getCorpId() == null) {
            req.setCorpId(currentUserInfo.getCorpId());
        }
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();

        log.info("sendList with req={},operatorId={}", req, currentUserInfo.getId());
        req.validate();
        // Tasks that are waiting, waiting for a recipient query, or sending are listed; finished,
        // failed and expired ones are not.
        List<Integer> sendStatusList = Lists.newArrayList();
        sendStatusList.add(SendStatus.TO_BE_SEND.getValue());
        sendStatusList.add(SendStatus.TO_BE_QUERY.getValue());
        sendStatusList.add(SendStatus.SENDING.getValue());
        timer.start("queryTaskIdByWeworkNumAndTime");
        // The mapper returns an ordered page of task ids; this list keeps driving output order,
        // because the set built below loses it.
        List<Long> sortedTaskIds = groupSendTaskMapper
                .queryNeedSendTasks(corpId, req.getSendTime()
                        , sendStatusList
                        , req.getWeworkUserNum(), req.getPageDto());
        timer.stop();
        if (req.getPageDto() != null) {
            timer.start("queryCountByWeworkNumAndTime");
            int count = groupSendTaskMapper
                    .countNeedSendTasks(corpId, req.getSendTime()
                            , sendStatusList
                            , req.getWeworkUserNum());
            timer.stop();
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(sortedTaskIds.size());
        }


        if (CollectionUtils.isEmpty(sortedTaskIds)) {
            timer.print();
            return Lists.newArrayList();
        }

        Set<Long> taskIds = sortedTaskIds.stream().collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(taskIds)) {
            timer.print();
            return Lists.newArrayList();
        }
        timer.start("queryStatusByTaskIds");
        // Counts are restricted to sidebar and client task types and to this member's details.
        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(taskIds, req.getWeworkUserNum(), Lists.newArrayList(GroupSendTaskType.SIDEBAR.getValue(), GroupSendTaskType.CLIENT.getValue()));
        timer.stop();

        //查询任务
        timer.start("selectBySimple");
        MessageGroupSendTaskCriteria taskCriteria = new MessageGroupSendTaskCriteria();

        // Loads all task rows at once; buildResult expects every listed id to be present in the
        // result.
        taskCriteria.createCriteria().andIdIn(Lists.newArrayList(taskIds));
        List<MessageGroupSendTask> taskList = groupSendTaskMapper.selectByExample(taskCriteria);
        timer.stop();
        //查询素材
        List<QueryMaterialReqDto> reqDtos = taskList.stream().map(task -> {
            QueryMaterialReqDto dto = new QueryMaterialReqDto();
            dto.setFkId(task.getId());
            dto.setFkType(1);
            return dto;
        }).collect(Collectors.toList());
        timer.start("query");
        // Materials for all tasks are fetched with fkType 1, one entry per task, and indexed by
        // task id.
        List<MaterialListRespDto> materialListRespDtoList = materialManagerService.query(bizId, corpId, reqDtos);
        timer.stop();
        Map<Long, MaterialListRespDto> taskId2MaterialList = materialListRespDtoList.stream().collect(Collectors.toMap(material -> material.getFkId(), material -> material));
        Map<Long, MessageGroupSendTask> taskId2Task = taskList.stream().collect(Collectors.toMap(task -> task.getId(), task -> task));
        //查询账号名称
        Set<Long> userIds = taskList.stream().map(task -> task.getCreateBy()).collect(Collectors.toSet());
        timer.start("queryWeworkUserByUserIds");
        Map<Long, WeworkUserInfo> userId2EntityMap = weworkUserService.queryWeworkUserByUserIds(currentUserInfo.getCorpId(), userIds);
        timer.stop();
        List<SendListResp> respList = Lists.newArrayList();
        //查询detailList
        timer.start("queryTopNDetailInTask");
        // Fetches detail previews for every task in one query, passing 10 as the per-task limit
        // along with the request's send status filter.
        List<MessageGroupSendDetail> details = groupSendDetailMapper
                .queryTopNDetailInTask(taskIds, req.getWeworkUserNum(), req.getSendStatus(), 10);
        timer.stop();


        timer.start("buildResult");
        // The request's corp id is used for contact lookups, while chatroom lookups and the member
        // name come from the login.
        buildResult(req.getCorpId(), currentUserInfo, sortedTaskIds, taskId2MaterialList, taskId2Task, userId2EntityMap, respList, details, id2StatusCounts);
        timer.stop();
        timer.print();
        return respList;
    }


    /**
     * Builds one SendListResp per task id in sorted order, personalising content for the logged-in
     * member and resolving each preview target's name and avatar.
     */
    private void buildResult(String corpId, CurrentUserInfo currentUserInfo, List<Long> sortedTaskIds, Map<Long, MaterialListRespDto> taskId2MaterialList, Map<Long, MessageGroupSendTask> taskId2Task, Map<Long, WeworkUserInfo> userId2EntityMap, List<SendListResp> respList, List<MessageGroupSendDetail> details, List<Id2StatusCount> id2StatusCounts) {
        //查询聊天室备注
        Set<String> contactIds = Sets.newHashSet();
        Set<String> chatroomIds = Sets.newHashSet();
        Map<Long, Id2StatusCount> taskId2IdStatusCount = id2StatusCounts.stream().collect(Collectors.toMap(a -> a.getId(), a -> a));
        // Receiver ids are split by receive type so each lookup below runs only when that kind of
        // target exists; a map stays null only when no detail of its type is present.
        for (MessageGroupSendDetail detail : details) {
            if (detail.getReceiveType().equals(ReceiveType.CONTACT.getType())) {
                contactIds.add(detail.getReceiveId());
            } else {
                chatroomIds.add(detail.getReceiveId());
            }
        }
        Map<String, WeworkChatRoom> chatroomId2Entity = null;
        Map<String, UserContactInfo> contactId2Entity = null;
        if (CollectionUtils.isNotEmpty(contactIds)) {
            List<ContactWeworkNumPair> contactWeworkNumPairs = details.stream().map(a -> new ContactWeworkNumPair(a.getSendWeworkNum(), a.getReceiveId())).collect(Collectors.toList());
            contactId2Entity = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(corpId, null, contactWeworkNumPairs).stream().collect(Collectors.toMap(UserContactInfo::getContactId, Function.identity()));
        }
        if (CollectionUtils.isNotEmpty(chatroomIds)) {
            List<WeworkChatRoom> chatRoomList = chatRoomService.selectRoomList(currentUserInfo.getCorpId(), currentUserInfo.getBizId(), chatroomIds);
            chatroomId2Entity = chatRoomList.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, Function.identity()));
        }
        // The member-nickname placeholder is filled with the logged-in member's name, not the
        // member named in the request.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(currentUserInfo.getWeworkUserNum());
        String weworkUserName = weworkUser.getName();
        log.info("getWeworkSidebarMeetingList weworkUserName: {}", weworkUserName);

        Map<Long, List<MessageGroupSendDetail>> taskId2Details = details.stream().collect(Collectors.groupingBy(MessageGroupSendDetail::getTaskId));
        for (Long taskId : sortedTaskIds) {
            List<MessageGroupSendDetail> detailList = taskId2Details.get(taskId);
            MessageGroupSendTask task = taskId2Task.get(taskId);
            // For tasks aimed at absent meeting attendees, details of contacts who have since
            // arrived are dropped.
            detailList = filterMeetingGroupSendDetail(detailList, task);
            SendListResp sendListResp = new SendListResp();
            sendListResp.setSendTime(task.getSendTime());
            WeworkUserInfo weworkUserInfo = userId2EntityMap.get(task.getCreateBy());
            sendListResp.setCreatorName(weworkUserInfo != null ? weworkUserInfo.getName() : "");
            sendListResp.setDeadlineTime(task.getDeadline());
            sendListResp.setFkId(task.getFkTaskId());
            sendListResp.setFkType(task.getFkType());
            sendListResp.setTaskId(task.getId());
            sendListResp.setTaskName(task.getName());
            sendListResp.setTaskStatus(task.getTaskStatus());

            log.info("buildResult meeting type: {}", task.getFkType());
            String content = task.getContent();
            if(task.getFkType().equals(GroupSendFkType.MEETING.getType())){
                Meeting meeting = meetingMapper.selectByPrimaryKey(task.getFkTaskId());
                log.info("buildResult meeting : {}", meeting);
                if(meeting != null){
                    Integer inviteType = meeting.getInviteInfoType();
                    sendListResp.setMeetingInviteContentType(inviteType);

                    // With the live-delivery switch on, the meeting URL in the content is replaced
                    // by an authorised link for this member, and the member is recorded as inviter
                    // until the meeting ends; a failure to record is logged and the link is still
                    // used.
                    if (meeting.getLiveDeliverySwitch() == 1){
                        String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(), weworkUser.getNum()
                                , false, meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode());
                        content = content.replace(meeting.getMeetingUrl(), wechatAuthMeetingCommerceUrl);
                        // 将员工的user_id标记为视为邀约的判定 ， 约定什么时候将标记失效 , 直接在会议的结束时间过期
                        try {
                            meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUser.getNum(), meeting.getEndTime(), null);
                        } catch (Exception e){
                            log.error("setInviteUserId error", e);
                        }
                    }
                }
            }
            // content is the task's raw content string; the per-message contents handed to
            // forLoopDetail are parsed from the unmodified task content, so the URL swap above
            // reaches only sendListResp.content.
            if (content.contains("{成员昵称}")) {
                content = content.replace("{成员昵称}", weworkUserName);
            }
            sendListResp.setContent(content);
            sendListResp.setSendStatus(SendStatus.getTypeForWeb(task.getSendStatus()).getValue());
            sendListResp.setTaskType(task.getTaskType());
            Id2StatusCount id2StatusCount = taskId2IdStatusCount.get(taskId);
            MsgGroupSendTaskProcessRespDto msgGroupSendTaskProcessRespDto = MsgGroupSendTaskProcessRespDto.buildFromId2StatusCount(id2StatusCount);
            sendListResp.setProcess(msgGroupSendTaskProcessRespDto);
            //转换每个任务的目标
            List<SendTargetDto> targets = Lists.newArrayList();
            // Task content is stored as a JSON array of uniform messages; forLoopDetail renders
            // these messages separately for each target.
            List<UniformMsgDto> contents = JSONArray.parseArray(task.getContent(), UniformMsgDto.class);
            MaterialListRespDto materialListRespDto = taskId2MaterialList.get(task.getId());
            Map<String, String> url2MediaId = Maps.newHashMap();
            if (materialListRespDto != null && CollectionUtils.isNotEmpty(materialListRespDto.getMaterialReqDtoList())) {
                // When two materials share a file URL, the first media id is kept.
                url2MediaId = materialListRespDto.getMaterialReqDtoList().stream().collect(Collectors.toMap(a -> a.getFileUrl(), a -> a.getMediaId(), (a, b) -> a));
            }
            Map<Integer, Integer> stageRewardCountMap = Maps.newHashMap();
            Map<Integer, Integer> receiveStageRewardCountMap = Maps.newHashMap();
            // Friend-fission tasks load reward totals per stage and rewards already received, both
            // keyed by stage number; other tasks pass empty maps.
            if (task.getFkType().equals(GroupSendFkType.FRIEND_FISSION.getType())) {
                //查询玩法阶梯奖励数
                stageRewardCountMap = marketingRewardStageMapper.getStageRewardCountByPlanId(task.getFkTaskId());
                //查出当前帮谁获取的阶梯奖励数
                receiveStageRewardCountMap = marketingRewardMapper.getReceiveStageRewardCountByPlanId(task.getFkTaskId());
            }
            forLoopDetail(chatroomId2Entity, contactId2Entity, detailList, task, targets, contents, url2MediaId, stageRewardCountMap, receiveStageRewardCountMap, weworkUser);

            sendListResp.setTargets(targets);
            respList.add(sendListResp);
        }
    }


    /**
     * For absent-attendee tasks, keeps only details whose receiver has no arrival time in the
     * meeting's customer list; other tasks pass through untouched.
     */
    private List<MessageGroupSendDetail> filterMeetingGroupSendDetail(List<MessageGroupSendDetail> messageGroupSendDetails, MessageGroupSendTask groupSendTask) {
        if (!Objects.isNull(groupSendTask.getFkType()) && groupSendTask.getFkType().intValue() == GroupSendFkType.UN_ARRIVE_MEETING.getType()) {
            if (messageGroupSendDetails == null) {
                return null;
            }

            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.queryMeetingCustomerByNumber(groupSendTask.getBizId(), groupSendTask.getFkTaskId(), null);
            // With no customer rows nobody can be known to have arrived, so all details stay.
            if (CollectionUtils.isEmpty(meetingCustomerInfos)) {
                return messageGroupSendDetails;
            }
            List<String> arriveMeetingContactId = meetingCustomerInfos.stream().filter(customerInfo -> customerInfo.getArrivalTime() != null)
                    .map(MeetingCustomerInfo::getContactId)
                    .collect(Collectors.toList());
            // Works on distinct receivers in first-seen order and then expands each back to all
            // its details. Example: receivers [c1, c1, c2, c3] with c2 arrived give both c1
            // details followed by the c3 detail.
            List<String> shouldReceiveIds = messageGroupSendDetails.stream().map(MessageGroupSendDetail::getReceiveId).distinct().collect(Collectors.toList());

            // 剔除掉已经 参加了会议的 客户
            shouldReceiveIds.removeAll(arriveMeetingContactId);
            Map<String, List<MessageGroupSendDetail>> receiveIdTaskDetails = messageGroupSendDetails.stream().collect(Collectors.groupingBy(MessageGroupSendDetail::getReceiveId));
            for (String shouldReceiveId : shouldReceiveIds) {
                receiveIdTaskDetails.get(shouldReceiveId);
            }
            return shouldReceiveIds.stream().map(receiveIdTaskDetails::get).flatMap(Collection::stream).collect(Collectors.toList());

        }
        return messageGroupSendDetails;
    }

    /**
     * Turns each detail into a SendTargetDto with the receiver's name and avatar and one
     * ContentDto per task message, personalised for that receiver and for the sending member.
     */
    private void forLoopDetail(Map<String, WeworkChatRoom> chatroomId2Entity, Map<String, UserContactInfo> contactId2Entity, List<MessageGroupSendDetail> detailList, MessageGroupSendTask task, List<SendTargetDto> targets, List<UniformMsgDto> contents, Map<String, String> url2MediaId, Map<Integer, Integer> stageRewardCountMap, Map<Integer, Integer> receiveStageRewardCountMap, WeworkUser weworkUser) {
        // A task with no preview details, null or empty, adds no targets.
        if (CollectionUtils.isEmpty(detailList)) {
            return;
        }
        for (MessageGroupSendDetail detail : detailList) {
            SendTargetDto item = new SendTargetDto();
            item.setSendStatus(detail.getStatus());
            item.setDetailId(detail.getId());
            item.setTargetType(detail.getReceiveType());
            item.setTaskType(detail.getTaskType());
            if (detail.getReceiveType().equals(ReceiveType.CHATROOM.getType())) {
                // A receiver missing from its map gets an empty entity, so its name is null rather
                // than the target being skipped.
                WeworkChatRoom chatRoom = chatroomId2Entity.getOrDefault(detail.getReceiveId(), new WeworkChatRoom());
                item.setTargetAlias("");
                item.setTargetAvatar("");
                item.setTargetName(chatRoom != null ? chatRoom.getName() : "");
            } else {
                UserContactInfo contact = contactId2Entity.getOrDefault(detail.getReceiveId(), new UserContactInfo());
                item.setTargetAlias("");
                item.setTargetAvatar(contact != null ? contact.getAvatar() : "");
                item.setTargetName(contact != null ? contact.getRemarkFirst() : "");
            }
            item.setTargetId(detail.getReceiveId());
            List<ContentDto> contentList = Lists.newArrayList();
            for (UniformMsgDto contentItem : contents) {
                ContentDto dto = new ContentDto();
                dto.setMsgType(contentItem.getMsgType());
                switch (JsMsgType.get(contentItem.getMsgType())) {
                    case FILE:
                    case VIDEO:
                    case IMAGE:
                        // File, video and image messages get the media id stored for their URL,
                        // which is null when the task has no such material.
                        String mediaId = url2MediaId.get(contentItem.getFile().getFileUrl());
                        dto.setMediaId(mediaId);
                        dto.setFile(contentItem.getFile());
                        break;
                    case MINI_PROGRAM:
                        dto.setMiniprogram(contentItem.getMiniprogram());
                        break;
                    case NEWS:
                        dto.setNews(contentItem.getNews());
                        break;
                    case TEXT:
                        String content = contentItem.getContent();
                        if (content.contains("{成员昵称}")) {
                            content = content.replace("{成员昵称}", weworkUser.getName());
                        }
                        dto.setContent(content);
                        break;
                    case MEETING:
                        // 获取员工点选的链接
                        boolean continueFlag = processMeetingContent(weworkUser, task, detail, contentItem, dto);
                        if (continueFlag) continue;
                        break;
                    case FRIEND_FISSION_WORDS:
                        String ffWordContent = contentItem.getContent();
                        // Friend-fission placeholders are filled only when the task is
                        // friend-fission linked and the text is not blank; the nickname is
                        // replaced in every case and the item is sent as TEXT.
                        if (task.getFkType().equals(GroupSendFkType.FRIEND_FISSION.getType()) && StringUtils.isNotBlank(ffWordContent)) {
                            //替换请求昵称
                            ffWordContent = replaceFriendFissionPlaceHolder(contactId2Entity, stageRewardCountMap, receiveStageRewardCountMap, detail, ffWordContent);
                        }
                        if (ffWordContent.contains("{成员昵称}")) {
                            ffWordContent = ffWordContent.replace("{成员昵称}", weworkUser.getName());
                        }
                        dto.setMsgType(JsMsgType.TEXT.getValue());
                        dto.setContent(ffWordContent);
                        break;
                    default:
                        break;
                }
                contentList.add(dto);
            }
            item.setContentList(contentList);
            targets.add(item);
        }
    }

    /**
     * Fills friend-fission placeholders in one message for one detail; placeholders absent from
     * the text are left alone and their lookups are not made.
     */
    @Override
    public String replaceFriendFissionPlaceHolder(Map<String, UserContactInfo> contactId2Entity, Map<Integer, Integer> stageRewardCountMap,
                                                  Map<Integer, Integer> receiveStageRewardCountMap, MessageGroupSendDetail detail, String content) {
        if (content.contains("${nickname}")) {
            // Only real contact receivers get a nickname; chatroom receivers and the
            // "emptyReceiverId" marker get an empty string. A contact with a null original name
            // leaves ${nickname} in place, since StringUtils.replace returns the text unchanged
            // for a null replacement.
            if (detail.getReceiveType().equals(ReceiveType.CONTACT.getType()) && !"emptyReceiverId".equals(detail.getReceiveId())) {
                UserContactInfo userContactInfo = contactId2Entity.getOrDefault(detail.getReceiveId(), new UserContactInfo());
                content = StringUtils.replace(content, "${nickname}", userContactInfo.getOriginName());
            } else {
                content = StringUtils.replace(content, "${nickname}", "");
            }
        }
        // Remaining reward for stage N is the stage total minus rewards received, floored at 0.
        // Example: stage 1 has 10 and 3 were received, giving "7"; 12 received gives "0". Missing
        // stage entries and a null received map count as 0, but stageRewardCountMap itself must be
        // non-null.
        if (content.contains("${remainReward-1}")) {
            int firstStageRewardCount = stageRewardCountMap.get(1) == null ? 0 : stageRewardCountMap.get(1);
            int firstStageReceiveCount = receiveStageRewardCountMap == null ? 0 : (receiveStageRewardCountMap.get(1) == null ? 0 : receiveStageRewardCountMap.get(1));
            content = StringUtils.replace(content, "${remainReward-1}", Math.max(firstStageRewardCount - firstStageReceiveCount, 0) + "");
        }
        if (content.contains("${remainReward-2}")) {
            int firstStageRewardCount = stageRewardCountMap.get(2) == null ? 0 : stageRewardCountMap.get(2);
            int firstStageReceiveCount = receiveStageRewardCountMap == null ? 0 : (receiveStageRewardCountMap.get(2) == null ? 0 : receiveStageRewardCountMap.get(2));
            content = StringUtils.replace(content, "${remainReward-2}", Math.max(firstStageRewardCount - firstStageReceiveCount, 0) + "");
        }
        if (content.contains("${remainReward-3}")) {
            int firstStageRewardCount = stageRewardCountMap.get(3) == null ? 0 : stageRewardCountMap.get(3);
            int firstStageReceiveCount = receiveStageRewardCountMap == null ? 0 : (receiveStageRewardCountMap.get(3) == null ? 0 : receiveStageRewardCountMap.get(3));
            content = StringUtils.replace(content, "${remainReward-3}", Math.max(firstStageRewardCount - firstStageReceiveCount, 0) + "");
        }
        return content;
    }


    /**
     * Single-task version of the sidebar view: progress for the member plus a paged list of
     * targets with personalised content, filtered by send status.
     */
    @Override
    public SendDetailResp sendDetailList(SendDetailListReq req) {
        StopWatchDto timer = new StopWatchDto("sendDetailList", true, log);
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        // 未指定成员时使用当前登录成员
        if (StringUtils.isEmpty(req.getWeworkUserNum())) {
            timer.start("getWeworkUserNumById");
            String weworkUserNum = weworkUserService.getWeworkUserNumById(currentUserInfo.getCorpId(), currentUserInfo.getWeworkUserId());
            timer.stop();
            req.setWeworkUserNum(weworkUserNum);
        }
        log.info("sendDetailList with req={},operatorId={}", req, currentUserInfo.getId());
        req.validate();

        // The name used for the member-nickname placeholder comes from the logged-in member, even
        // when another member number was passed.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(currentUserInfo.getWeworkUserNum());
        String weworkUserName = weworkUser.getName();

        log.info("sendDetailList weworkUserName: {}", weworkUserName);

        timer.start("selectTaskByPrimaryKey");
        MessageGroupSendTask task = groupSendTaskMapper.selectByPrimaryKey(req.getTaskId());
        timer.stop();
        // A task from another corp is reported as missing, the same as a deleted one.
        if (task == null || task.getIsDeleted() == 1 || !Objects.equals(task.getCorpId(), corpId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务不存在");
        }

        // 查询进度
        timer.start("queryStatusByTaskIds");
        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(Lists.newArrayList(task.getId()), req.getWeworkUserNum(),
                Lists.newArrayList(GroupSendTaskType.SIDEBAR.getValue(),GroupSendTaskType.CLIENT.getValue()));
        timer.stop();
        // No count row for this member and task returns an empty response with neither list nor
        // progress.
        if (CollectionUtils.isEmpty(id2StatusCounts)) {
            timer.print();
            return new SendDetailResp();
        }
        Id2StatusCount id2StatusCount = id2StatusCounts.get(0);
        MsgGroupSendTaskProcessRespDto msgGroupSendTaskProcessRespDto = MsgGroupSendTaskProcessRespDto.buildFromId2StatusCount(id2StatusCount);

        // 查询消息
        List<Integer> sendStatusList = Lists.newArrayList();
        // ALREADY_EXPIRE also selects SEND_FAIL, matching queryDetail; any other status filters on
        // itself only.
        if (req.getSendStatus().equals(SendStatus.ALREADY_EXPIRE.getValue())) {
            sendStatusList.add(SendStatus.ALREADY_EXPIRE.getValue());
            sendStatusList.add(SendStatus.SEND_FAIL.getValue());
        } else {
            sendStatusList.add(req.getSendStatus());
        }

        timer.start("queryDetailListByTaskId");
        List<MessageGroupSendDetail> details = groupSendDetailMapper.queryDetailListByTaskId(req.getTaskId(), req.getWeworkUserNum(),sendStatusList,req.getPageDto());
        timer.stop();
        if (req.getPageDto() != null) {
            req.getPageDto().setCurPageCount(details.size());
            timer.start("queryDetailCountByTaskId");
            int count = groupSendDetailMapper.queryDetailCountByTaskId(req.getTaskId(), req.getWeworkUserNum(),sendStatusList);
            timer.stop();
            req.getPageDto().setCount(count);
        }
        SendDetailResp resp = new SendDetailResp();
        List<SendTargetDto> list = Lists.newArrayList();

        resp.setList(list);
        resp.setProcess(msgGroupSendTaskProcessRespDto);
        Set<String> contactIds = Sets.newHashSet();
        Set<String> chatroomIds = Sets.newHashSet();
        // Receivers are split by type as in buildResult, so each lookup runs only if needed and a
        // map is null only when no target of that type is on this page.
        for (MessageGroupSendDetail detail : details) {
            if (detail.getReceiveType().equals(ReceiveType.CONTACT.getType())) {
                // 个人
                contactIds.add(detail.getReceiveId());
            } else {
                // 群
                chatroomIds.add(detail.getReceiveId());
            }
        }

        Map<String, WeworkChatRoom> chatroomId2Entity = null;
        Map<String, UserContactInfo> contactId2Entity = null;
        if (CollectionUtils.isNotEmpty(contactIds)) {
            List<ContactWeworkNumPair> contactWeworkNumPairs = details.stream().map(a -> new ContactWeworkNumPair(a.getSendWeworkNum(), a.getReceiveId())).collect(Collectors.toList());
            timer.start("queryContactInfoByWeworkUserNumAndNameQuery");
            contactId2Entity = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(task.getCorpId(),
                    null, contactWeworkNumPairs).stream()
                    .collect(Collectors.toMap(UserContactInfo::getContactId, Function.identity()));
            timer.stop();
        }
        if (CollectionUtils.isNotEmpty(chatroomIds)) {
            timer.start("selectRoomList");
            List<WeworkChatRoom> chatRoomList = chatRoomService.selectRoomList(currentUserInfo.getCorpId(), currentUserInfo.getBizId(), chatroomIds);
            timer.stop();
            chatroomId2Entity = chatRoomList.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, Function.identity()));
        }

        List<UniformMsgDto> contents = JSONArray.parseArray(task.getContent(),UniformMsgDto.class);

        //查询物料,按文件url获取mediaId
        List<QueryMaterialReqDto> reqDtos = Lists.newArrayList();
        QueryMaterialReqDto queryMaterialReqDto = new QueryMaterialReqDto();
        queryMaterialReqDto.setFkType(1);
        queryMaterialReqDto.setFkId(task.getId());
        reqDtos.add(queryMaterialReqDto);
        timer.start("queryMaterial");
        List<MaterialListRespDto> materialListRespDtoList  = materialManagerService.query(bizId,corpId,reqDtos);
        timer.stop();
        Map<Long,MaterialListRespDto> materialMap = materialListRespDtoList.stream().collect(Collectors.toMap(a->a.getFkId(),a->a));
        Map<String,String> url2MediaId = Maps.newHashMap();
        // Materials are looked up for this one task; when found, its file URLs are mapped to media
        // ids for the file messages below.
        if(MapUtils.isNotEmpty(materialMap)) {
            MaterialListRespDto materialListRespDto = materialMap.get(task.getId());
            url2MediaId = materialListRespDto.getMaterialReqDtoList().stream().collect(Collectors.toMap(a->a.getFileUrl(),a->a.getMediaId()));
        }

        Map<Integer, Integer> stageRewardCountMap = Maps.newHashMap();
        Map<Integer, Integer> receiveStageRewardCountMap = Maps.newHashMap();
        // 仅好友裂变查询阶段奖励数
        if (task.getFkType().equals(GroupSendFkType.FRIEND_FISSION.getType())) {
            stageRewardCountMap = marketingRewardStageMapper.getStageRewardCountByPlanId(task.getFkTaskId());
            receiveStageRewardCountMap = marketingRewardMapper.getReceiveStageRewardCountByPlanId(task.getFkTaskId());
        }

        timer.start("loop");
        // Rendering follows forLoopDetail, except that target names are read straight from the
        // default entity and the nickname uses the name read above.
        for (MessageGroupSendDetail detail : details) {
            SendTargetDto item = new SendTargetDto();
            item.setSendStatus(detail.getStatus());
            item.setDetailId(detail.getId());
            item.setTargetType(detail.getReceiveType());
            if (detail.getReceiveType().equals(ReceiveType.CHATROOM.getType())) {
                WeworkChatRoom chatRoom = chatroomId2Entity.getOrDefault(detail.getReceiveId(), new WeworkChatRoom());
                item.setTargetAlias("");
                item.setTargetAvatar("");
                item.setTargetName(chatRoom.getName());
            } else {
                UserContactInfo contact = contactId2Entity.getOrDefault(detail.getReceiveId(), new UserContactInfo());
                item.setTargetAlias("");
                item.setTargetAvatar(contact.getAvatar());
                item.setTargetName(contact.getRemarkFirst());
            }
            item.setTargetId(detail.getReceiveId());
            List<ContentDto> contentList = Lists.newArrayList();
            for (UniformMsgDto contentItem : contents) {
                ContentDto dto = new ContentDto();
                dto.setMsgType(contentItem.getMsgType());
                switch (JsMsgType.get(contentItem.getMsgType())) {
                    case IMAGE:
                    case VIDEO:
                    case FILE:
                        // 从物料中获取
                        String mediaId = url2MediaId.get(contentItem.getFile().getFileUrl());
                        dto.setMediaId(mediaId);
                        dto.setFile(contentItem.getFile());
                        break;
                    case NEWS:
                        dto.setNews(contentItem.getNews());
                        break;
                    case MINI_PROGRAM:
                        dto.setMiniprogram(contentItem.getMiniprogram());
                        break;
                    case TEXT:
                        String content = contentItem.getContent();
                        if (content.contains("{成员昵称}")) {
                            content = content.replace("{成员昵称}", weworkUserName);
                        }
                        dto.setContent(content);
                        break;
                    case MEETING:
                        // A true result from processMeetingContent drops the message from this
                        // target's content list.
                        if (processMeetingContent(weworkUser, task, detail, contentItem, dto)) {
                            continue;
                        }
                        break;
                    case FRIEND_FISSION_WORDS:
                        String ffWordContent = contentItem.getContent();
                        // Only friend-fission-linked tasks with non-blank text get reward and
                        // nickname placeholders filled; the member nickname is replaced in every
                        // case.
                        if (task.getFkType().equals(GroupSendFkType.FRIEND_FISSION.getType())
                                && StringUtils.isNotBlank(ffWordContent)) {
                            ffWordContent = replaceFriendFissionPlaceHolder(contactId2Entity, stageRewardCountMap, receiveStageRewardCountMap, detail, ffWordContent);
                        }

                        if (ffWordContent.contains("{成员昵称}")) {
                            ffWordContent = ffWordContent.replace("{成员昵称}", weworkUserName);
                        }
                        // 返回给前端的时候转成text类型
                        dto.setMsgType(JsMsgType.TEXT.getValue());
                        dto.setContent(ffWordContent);
                        break;
                    default:
                        break;

                }
                contentList.add(dto);
            }
            item.setContentList(contentList);
            list.add(item);
        }
        timer.stop();
        timer.print();
        return resp;
    }

    /**
     * 处理会议内容
     *
     * @return true 表示跳过该条内容
     */
    private boolean processMeetingContent(WeworkUser weworkUser, MessageGroupSendTask task,
                                          MessageGroupSendDetail detail, UniformMsgDto contentItem, ContentDto dto) {
        // Returns true, meaning skip, for any task not linked to a meeting; otherwise fills dto
        // and returns false.
        if (!task.getFkType().equals(GroupSendFkType.MEETING.getType())) {
            return true;
        }
        String meetingContent = contentItem.getContent();
        // The meeting row is read on every call, that is once per meeting message per target.
        Meeting meeting = meetingMapper.selectByPrimaryKey(task.getFkTaskId());
        // Invite info type 1 renders the content as a news card parsed from JSON; any other type,
        // or a missing meeting, renders plain text.
        if (Objects.nonNull(meeting) && meeting.getInviteInfoType() == 1) {
            // With live delivery on, the meeting URL is swapped for this member's authorised link
            // before placeholders are filled, and the member is marked as inviter until the
            // meeting ends.
            if(meeting.getLiveDeliverySwitch() == 1){
                String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(),
                        weworkUser.getNum(), false, meeting.getRoomId(), meeting.getMeetingUrl(),meeting.getLiveDeliveryAuthMode());
                meetingContent = meetingContent.replace(meeting.getMeetingUrl(),wechatAuthMeetingCommerceUrl);
                try{
                    meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUser.getNum(),
                            meeting.getEndTime(), null);
                }catch (Exception e){
                    log.error("setInviteUserId error",e);
                }
            }
            if (StringUtils.isNotBlank(detail.getExtField1()) && StringUtils.isNotBlank(meetingContent)) {
                meetingContent = meetingContent.replace("${customstr}", detail.getExtField1());
            }
            if(meetingContent.contains("{成员昵称}")) {
                meetingContent = meetingContent.replace("{成员昵称}",weworkUser.getName());
            }
            // 返回卡片
            JsNewsDto newsDto = new JsNewsDto();
            try {
                // A parse failure is ignored and leaves an empty JsNewsDto, so the card carries no
                // fields.
                newsDto = JacksonUtil.str2Obj(meetingContent, JsNewsDto.class);
            } catch (IOException e) {
            }
            dto.setContent(null);
            dto.setMsgType(JsMsgType.NEWS.getValue());
            dto.setNews(newsDto);
        } else {
            // In the text form the custom string and nickname are filled first and the URL is
            // swapped afterwards.
            if (StringUtils.isNotBlank(detail.getExtField1()) && StringUtils.isNotBlank(meetingContent)) {
                meetingContent = meetingContent.replace("${customstr}", detail.getExtField1());
            }
            if(meetingContent.contains("{成员昵称}")) {
                meetingContent = meetingContent.replace("{成员昵称}",weworkUser.getName());
            }
            // 返回文本类型
            if(Objects.nonNull(meeting) && meeting.getLiveDeliverySwitch() == 1){
                String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(),
                        weworkUser.getNum(), false, meeting.getRoomId(), meeting.getMeetingUrl(),meeting.getLiveDeliveryAuthMode());
                meetingContent = meetingContent.replace(meeting.getMeetingUrl(),wechatAuthMeetingCommerceUrl);
                try{
                    meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUser.getNum(),
                            meeting.getEndTime(), null);
                }catch (Exception e){
                    log.error("setInviteUserId error",e);
                }
            }
            dto.setMsgType(JsMsgType.TEXT.getValue());
            dto.setContent(meetingContent);
        }
        return false;
    }

    /**
     * Lists a task's recipients, finding the task by task number or otherwise by SOP number; tasks
     * of another corp are treated as missing.
     */
    @Override
    public GroupSendTargetResp sendTarget(IdReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("sendTarget with req={}, operatorId={}", req, currentUserInfo.getId());
        req.validateSendTarget();

        MessageGroupSendTask task = null;
        if (StringUtils.isNotBlank(req.getTaskNum())) {
            task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        } else {
            // SOP
            task = groupSendTaskMapper.queryOneBySopNum(req.getSopNum());
        }
        if (task == null || task.getIsDeleted() == 1 || !Objects.equals(task.getCorpId(), currentUserInfo.getCorpId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "群发任务不存在");
        }

        GroupSendTargetResp targetResp = new GroupSendTargetResp();
        targetResp.setQueryType(task.getQueryType());
        // A task still TO_BE_QUERY with a positive sendCount is read from its cached query result;
        // every other case reads detail rows.
        if (task.getSendStatus().equals(SendStatus.TO_BE_QUERY.getValue()) && task.getSendCount() > 0) {
            // 待查询、有发送数
            queryCacheDetail(req.getPageDto(), task, targetResp);
        } else {
            queryExistDetail(req.getPageDto(), task, targetResp);
        }
        return targetResp;
    }

    /**
     * Pages the recipients stored under the task's query request id into the response; with a
     * blank id both lists stay unset.
     */
    private void queryCacheDetail(PageDto pageDto, MessageGroupSendTask task, GroupSendTargetResp targetResp) {
        // 开始查询
        if (StringUtils.isNotBlank(task.getQueryRequestId())) {
            // 发送对象缓存
            WeworkTmpStore tmpStore = weworkTmpStoreMapper.queryByRequestId(task.getQueryRequestId());
            List<SelectedContact2WeworkUserDto> resultContactList = Lists.newArrayList();
            List<SelectedChatroom2WeworkUserDto> resultChatroomList = Lists.newArrayList();

            // Types 1 and 3 hold contact lists and type 2 a chatroom list, as in
            // getResultFromCache; other types leave both lists empty.
            switch (tmpStore.getQueryType()) {
                case 1:
                case 3:
                    // 缓存内容为客户列表
                    String contactJson = tmpStore.getStoreBody();
                    List<SelectedContact2WeworkUserDto> contactList = JSONArray.parseArray(contactJson, SelectedContact2WeworkUserDto.class);
                    if (CollectionUtils.isNotEmpty(contactList)) {
                        List<String> contactIds = contactList.stream().filter(item -> StringUtils.isNotBlank(item.getContactId()))
                                .map(item -> item.getContactId())
                                .collect(Collectors.toList());
                        // Customer numbers in the cached entries are refreshed from the contact
                        // table before paging; entries with no matching contact keep their cached
                        // number.
                        List<WeworkContact> dbContacts = weworkContactMapper.queryWeworkContactList(task.getCorpId(), contactIds);
                        Map<String, WeworkContact> contactMap = Collections.emptyMap();
                        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(contactList)) {
                            // contactId->WeworkContact
                            contactMap = dbContacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, it -> it));
                        }
                        // 用库中的客户数据刷新客户编号
                        for (SelectedContact2WeworkUserDto userDto : contactList) {
                            WeworkContact weworkContact = contactMap.get(userDto.getContactId());
                            if (Objects.nonNull(weworkContact)) {
                                userDto.setCustomerNum(weworkContact.getCustomerNum());
                            }
                        }

                    }
                    Function<SelectedContact2WeworkUserDto, String> contactFunction = SelectedContact2WeworkUserDto::getContactId;
                    contactList = multiSelectService.pageResult(pageDto, contactList, contactFunction);
                    resultContactList.addAll(contactList);
                    break;
                case 2:
                    // 缓存内容为客户群列表
                    String chatroomJson = tmpStore.getStoreBody();
                    List<SelectedChatroom2WeworkUserDto> chatroomList = JSONArray.parseArray(chatroomJson, SelectedChatroom2WeworkUserDto.class);

                    Function<SelectedChatroom2WeworkUserDto, String> chatroomFunction = SelectedChatroom2WeworkUserDto::getChatroomId;
                    chatroomList = multiSelectService.pageResult(pageDto, chatroomList, chatroomFunction);
                    resultChatroomList.addAll(chatroomList);
                    break;
                default:
                    break;
            }
            targetResp.setContactList(resultContactList);
            targetResp.setChatroomList(resultChatroomList);
        }
    }

    /**
     * Converts paged detail rows into the same selected-contact and selected-chatroom shapes that
     * the cached path returns.
     */
    private void queryExistDetail(PageDto pageDto, MessageGroupSendTask task, GroupSendTargetResp targetResp) {
        // 从群发明细读取数据
        List<MessageGroupSendDetail> list = groupSendDetailMapper.queryByTaskId(task.getId(), null, null, pageDto);
        // The total counts every detail of the task, with no status or member filter.
        if (pageDto != null) {
            int count = groupSendDetailMapper.queryCountByTaskId(task.getId(), null, null);
            pageDto.setCount(count);
            pageDto.setCurPageCount(list.size());
        }

        Set<String> sendWeworkNum = list.stream().map(a -> a.getSendWeworkNum()).collect(Collectors.toSet());
        Map<String, WeworkUserNameRespDto> userNum2Dto = weworkUserService.getWeworkUserNames(Lists.newArrayList(sendWeworkNum))
                .stream().collect(Collectors.toMap(WeworkUserNameRespDto::getWeworkUserId, Function.identity()));

        List<String> receiverIds = list.stream().map(a -> a.getReceiveId()).collect(Collectors.toList());
        Map<String, WeworkChatRoom> chatroomId2Entity = null;
        Map<String, UserContactInfo> contactId2Entity = null;

        // 按群和单聊处理
        if (task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
            List<WeworkChatRoom> chatRoomList = chatRoomService.selectRoomList(task.getCorpId(), task.getBizId(), receiverIds);
            chatroomId2Entity = chatRoomList.stream().collect(Collectors.toMap(a -> a.getWeworkRoomId(), Function.identity()));
        } else {
            List<ContactWeworkNumPair> contactWeworkNumPairs = list.stream().map(a -> new ContactWeworkNumPair(a.getSendWeworkNum(), a.getReceiveId())).collect(Collectors.toList());
            contactId2Entity = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(task.getCorpId(), null, contactWeworkNumPairs)
                    .stream().collect(Collectors.toMap(a -> a.getContactId(), Function.identity()));
        }

        // 构造结果
        List<SelectedContact2WeworkUserDto> contactList = Lists.newArrayList();
        List<SelectedChatroom2WeworkUserDto> chatroomList = Lists.newArrayList();

        // Chatroom tasks produce chatroom entries and other tasks contact entries, with blank
        // fields when the contact is unknown; sender fields are filled only when the member's name
        // is found.
        for (MessageGroupSendDetail item : list) {
            WeworkUserNameRespDto weworkUserInfo = userNum2Dto.get(item.getSendWeworkNum());
            if (task.getQueryType().equals(QueryType.CHAT_ROOM.getType()) && chatroomId2Entity != null) {
                WeworkChatRoom chatRoom = chatroomId2Entity.get(item.getReceiveId());
                SelectedChatroom2WeworkUserDto chatroom2WeworkUserDto = new SelectedChatroom2WeworkUserDto();
                chatroom2WeworkUserDto.setChatroomId(chatRoom != null ? chatRoom.getWeworkRoomId() : "");
                chatroom2WeworkUserDto.setChatroomAvatar("");
                chatroom2WeworkUserDto.setChatroomName(chatRoom != null ? chatRoom.getName() : "");
                if (weworkUserInfo != null) {
                    chatroom2WeworkUserDto.setWeworkAlias(weworkUserInfo.getAlias());
                    chatroom2WeworkUserDto.setWeworkName(weworkUserInfo.getUserName());
                    chatroom2WeworkUserDto.setWeworkAvatar(weworkUserInfo.getAvatar());
                    chatroom2WeworkUserDto.setWeworkNum(weworkUserInfo.getWeworkUserId());
                }
                chatroomList.add(chatroom2WeworkUserDto);
            } else {
                if (contactId2Entity != null) {
                    UserContactInfo contact = contactId2Entity.get(item.getReceiveId());
                    SelectedContact2WeworkUserDto contact2WeworkUserDto = new SelectedContact2WeworkUserDto();
                    if (contact != null) {
                        contact2WeworkUserDto.setContactCorpName(contact.getCorpName());
                        contact2WeworkUserDto.setContactAvatar(contact.getAvatar());
                        contact2WeworkUserDto.setContactName(contact.getRemarkFirst());
                        contact2WeworkUserDto.setContactId(contact.getContactId());
                        contact2WeworkUserDto.setCustomerNum(contact.getCustomerNum());
                    } else {
                        contact2WeworkUserDto.setContactCorpName("");
                        contact2WeworkUserDto.setContactAvatar("");
                        contact2WeworkUserDto.setContactName("");
                        contact2WeworkUserDto.setContactId("");
                        contact2WeworkUserDto.setCustomerNum("");
                    }

                    if (weworkUserInfo != null) {
                        contact2WeworkUserDto.setWeworkAlias(weworkUserInfo.getAlias());
                        contact2WeworkUserDto.setWeworkName(weworkUserInfo.getUserName());
                        contact2WeworkUserDto.setWeworkAvatar(weworkUserInfo.getAvatar());
                        contact2WeworkUserDto.setWeworkNum(weworkUserInfo.getWeworkUserId());
                    }
                    contactList.add(contact2WeworkUserDto);
                }
            }
        }
        targetResp.setChatroomList(chatroomList);
        targetResp.setContactList(contactList);
    }

    /**
     * Numbers of the tasks linked to the given entity; fkType must be non-null.
     */
    @Override
    public List<String> queryFkTasks(Long fkId, GroupSendFkType fkType) {
        log.info("queryFkTasks with fkId={},fkType={}", fkId, fkType);
        return groupSendTaskMapper.queryByFkIdAndType(fkId, fkType.getType());
    }

    /**
     * Task rows linked to the given entity; updateFkLogic uses this to roll task status up to an
     * SOP.
     */
    @Override
    public List<MessageGroupSendTask> queryEntityByFkTasks(Long fkId, GroupSendFkType fkType) {
        log.info("queryEntityByFkTasks with fkId={},fkType={}", fkId, fkType);
        return groupSendTaskMapper.queryEntityByFkIdAndType(fkId, fkType.getType());
    }

    /**
     * Repair job: for every unfinished task, recomputes its sending members and rewrites the
     * task's member rows as TO_BE_SEND.
     */
    @Override
    public void fixNotFinishedTaskData() {
        log.info("fixNotFinishedTaskData start");
        List<MessageGroupSendTask> tasks = groupSendTaskMapper.queryNotFinishedTask();
        for (MessageGroupSendTask task : tasks) {
            AddOrModReq req = null;
            try {
                // Tasks whose saved request cannot be parsed are logged and skipped.
                req = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
            } catch (IOException e) {
                log.error("fixNotFinishedTaskData,parse error,paramsJson:{}", task.getParamsJson(), e);
                continue;
            }
            // Query and task type are copied from the task row, so the member search below follows
            // the stored task rather than the saved request.
            req.setQueryType(task.getQueryType());
            req.setTaskType(task.getTaskType());
            List<String> sendWeworkNums = Lists.newArrayList();
            // Client tasks and corporate-API chatroom tasks use the members listed in the request;
            // other tasks derive members from the recipient search or its cache.
            if (task.getTaskType() == GroupSendTaskType.CLIENT.getValue() || (task.getTaskType() == GroupSendTaskType.QYAPI.getValue() && task.getQueryType().equals(QueryType.CHAT_ROOM.getType()))) {
                // 直接使用请求中的发送人
                for (String weworkUserNum : req.getWeworkUserNums()) {
                    sendWeworkNums.add(weworkUserNum);
                }
            } else {
                searchWeworkUserNums(req, sendWeworkNums);
            }

            // When no members are found, the existing rows are left as they are.
            if (CollectionUtils.isEmpty(sendWeworkNums)) {
                continue;
            }
            List<MessageGroupSendWework> sendWeworks = Lists.newArrayList();
            for (String weworkUserNum : sendWeworkNums) {
                MessageGroupSendWework item = new MessageGroupSendWework();
                item.setBizId(task.getBizId());
                item.setCorpId(task.getCorpId());
                item.setSendTime(task.getSendTime());
                item.setCreateBy(task.getCreateBy());
                item.setCreateTime(new Date());
                item.setSendWeworkNum(weworkUserNum);
                item.setDeadline(task.getDeadline());
                item.setIsDeleted(0);
                item.setTaskId(task.getId());
                item.setUpdateBy(task.getUpdateBy());
                item.setUpdateTime(new Date());

                item.setSendStatus(SendStatus.TO_BE_SEND.getValue());
                sendWeworks.add(item);
            }
            // Old rows are deleted before the batch insert, so the task's member rows are replaced
            // by the new list.
            grouSendWeworkMapper.deleteByTaskId(task.getId());
            grouSendWeworkMapper.batchInsert(sendWeworks);
        }
        log.info("fixNotFinishedTaskData end");
    }

    /**
     * Repair job for corporate-API tasks: rebuilds member rows from the recipient search and marks
     * members with any sent detail as ALREADY_SEND.
     */
    @Override
    public void fixQYApiGroupSendWework() {
        log.info("fixQYApiGroupSendWework start");
        List<MessageGroupSendTask> list = groupSendTaskMapper.queryByTaskType(GroupSendTaskType.QYAPI.getValue());
        if (CollectionUtils.isEmpty(list)) {
            log.info("fixQYApiGroupSendWework end");
            return;
        }
        for (MessageGroupSendTask task : list) {
            AddOrModReq req = null;
            try {
                req = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
            } catch (IOException e) {
                log.error("fixQYApiGroupSendWework,parse error,paramsJson:{}", task.getParamsJson(), e);
                continue;
            }
            List<String> weworkUserNums = new ArrayList<>();
            searchWeworkUserNums(req, weworkUserNums);
            if (CollectionUtils.isEmpty(weworkUserNums)) {
                log.info("fixQYApiGroupSendWework,weworkUserNums is empty,taskId:{}", task.getId());
                continue;
            }
            // Tasks with no detail rows, or with no sent detail, are skipped and keep their rows.
            List<MessageGroupSendDetail> sendDetails = messageGroupSendDetailMapper.selectByTaskId(task.getId());
            if (CollectionUtils.isEmpty(sendDetails)) {
                log.info("fixQYApiGroupSendWework,sendDetails is empty,taskId:{}", task.getId());
                continue;
            }
            Set<String> alreadySendWeworkNums = new HashSet<>();
            for (MessageGroupSendDetail sendDetail : sendDetails) {
                String sendWeworkNum = sendDetail.getSendWeworkNum();
                if (StringUtils.isBlank(sendWeworkNum)) {
                    continue;
                }
                Integer status = sendDetail.getStatus();
                // A member counts as sent once any of its details is ALREADY_SEND. Example:
                // members a, b and c with a sent detail only for a give rows a = ALREADY_SEND, b
                // and c = TO_BE_SEND.
                if (SendStatus.ALREADY_SEND.getValue() == status) {
                    alreadySendWeworkNums.add(sendWeworkNum);
                }
            }
            if (CollectionUtils.isEmpty(alreadySendWeworkNums)) {
                log.info("fixQYApiGroupSendWework,alreadySendWeworkNums is empty,taskId:{}", task.getId());
                continue;
            }
            List<MessageGroupSendWework> sendWeworks = Lists.newArrayList();
            for (String weworkUserNum : weworkUserNums) {
                MessageGroupSendWework item = new MessageGroupSendWework();
                item.setBizId(task.getBizId());
                item.setCorpId(task.getCorpId());
                item.setSendTime(task.getSendTime());
                item.setCreateBy(task.getCreateBy());
                item.setCreateTime(new Date());
                item.setSendWeworkNum(weworkUserNum);
                item.setDeadline(task.getDeadline());
                item.setIsDeleted(0);
                item.setTaskId(task.getId());
                item.setUpdateBy(task.getUpdateBy());
                item.setUpdateTime(new Date());
                item.setSendStatus(SendStatus.TO_BE_SEND.getValue());
                if (alreadySendWeworkNums.contains(weworkUserNum)) {
                    item.setSendStatus(SendStatus.ALREADY_SEND.getValue());
                }
                sendWeworks.add(item);
            }
            // Members that appear only in detail rows and not in the search result get no row
            // after the rewrite.
            grouSendWeworkMapper.deleteByTaskId(task.getId());
            grouSendWeworkMapper.batchInsert(sendWeworks);
        }
        log.info("fixQYApiGroupSendWework end");
    }

    /**
     * A null mapper result becomes an empty list, so callers can iterate without a null check.
     */
    @Override
    public List<MessageGroupSendTask> queryEntityByTaskNum(List<String> taskNums) {
        return Optional.ofNullable(groupSendTaskMapper.queryByTaskNums(taskNums)).orElse(Lists.newArrayList());
    }

    /**
     * Appends the sending members implied by a saved request, using the cached store for its
     * request id when one exists and a fresh multi-select search otherwise.
     */
    private void searchWeworkUserNums(AddOrModReq req, List<String> sendWeworkNums) {
        if (req.getQueryType() == QueryType.CHAT_ROOM.getType()) {
            List<SelectedChatroom2WeworkUserDto> chatroomList = null;
            String requestId = null;
            if (Objects.nonNull(req.getGroupsendChatRoom())) {
                requestId = req.getGroupsendChatRoom().getRequestId();
            }

            boolean queryCache = false;
            WeworkTmpStore weworkTmpStore = null;
            // A request id with no store row falls back to a fresh search, the same as a blank id.
            if (StringUtils.isNotBlank(requestId)) {
                weworkTmpStore = weworkTmpStoreMapper.queryByRequestId(requestId);
                if (weworkTmpStore != null) {
                    queryCache = true;
                }
            }

            // A fresh search passes the chatroom selection as is, even when it is null.
            if (!queryCache) {
                MultiSearchChatroomRespDto multiSearchChatroom = multiSelectService.multiSearchChatroom(req.getGroupsendChatRoom(), true);
                chatroomList = multiSearchChatroom.getList();
            } else {
                chatroomList = JSONArray.parseArray(weworkTmpStore.getStoreBody(), SelectedChatroom2WeworkUserDto.class);
            }

            // Members are taken from the chatrooms only when reminders are configured; a chatroom
            // request without remind dates or remind text adds no members.
            if (CollectionUtils.isNotEmpty(chatroomList) && CollectionUtils.isNotEmpty(req.getRemindDates()) && StringUtils.isNotBlank(req.getRemind())) {
                Set<String> weworkNums = chatroomList.stream().map(a -> a.getWeworkNum()).collect(Collectors.toSet());
                sendWeworkNums.addAll(weworkNums);
            }
        } else {
            List<SelectedContact2WeworkUserDto> contactList = null;
            String requestId = null;
            // The contact selection is used for CONTACT; any other query type uses the QR-code
            // contact selection.
            if (req.getQueryType().equals(QueryType.CONTACT.getType())) {
                if (Objects.nonNull(req.getGroupsendContact())) {
                    requestId = req.getGroupsendContact().getRequestId();
                }
            } else {
                if (Objects.nonNull(req.getGroupsendQrCodeContact())) {
                    requestId = req.getGroupsendQrCodeContact().getRequestId();
                }
            }

            boolean queryCache = false;
            WeworkTmpStore weworkTmpStore = null;
            if (StringUtils.isNotBlank(requestId)) {
                weworkTmpStore = weworkTmpStoreMapper.queryByRequestId(requestId);
                if (weworkTmpStore != null) {
                    queryCache = true;
                }
            }

            if (!queryCache) {
                MultiSearchContactResp multiSearchContact = null;
                if (req.getQueryType().equals(QueryType.CONTACT.getType())) {
                    // A missing selection for a fresh search returns without adding members.
                    if (req.getGroupsendContact() == null) {
                        return;
                    }
                    multiSearchContact = multiSelectService.multiSearchContact(req.getGroupsendContact(), true);
                } else {
                    if (req.getGroupsendQrCodeContact() == null) {
                        return;
                    }
                    multiSearchContact = multiSelectService.multiSearchQrcode(req.getGroupsendQrCodeContact(), true);
                }
                contactList = multiSearchContact.getList();
            } else {
                contactList = JSONArray.parseArray(weworkTmpStore.getStoreBody(), SelectedContact2WeworkUserDto.class);
            }

            // Each distinct member number in the resulting contacts is appended to the caller's
            // list, which may already hold entries.
            if (CollectionUtils.isNotEmpty(contactList)) {
                Set<String> weworkNums = contactList.stream().map(a -> a.getWeworkNum()).collect(Collectors.toSet());
                sendWeworkNums.addAll(weworkNums);
            }
        }
    }


    /**
     * Handles org-change messages: collects pending tasks whose recipients may change and
     * re-submits each saved request through addOrModGroupSend; errors are logged and none
     * propagates.
     */
    @Override
    public void refreshGroupSendByNodeIds(DepartmentModMsg dto) {
        log.info("refreshGroupSendByNodeIds with dto={}", dto);
        try {
            // 根据消息类型进行对应处理
            DeptModMsgType msgType = DeptModMsgType.get(dto.getMsgType());
            // Unknown message types are logged and ignored.
            if (msgType == null) {
                log.warn("refreshGroupSendByNodeIds msgType={} not support", dto.getMsgType());
                return;
            }
            // 需更新的群发任务的请求和任务映射
            Map<AddOrModReq, MessageGroupSendTask> req2Task = Maps.newHashMap();
            // Each handler fills req2Task with parsed request and task pairs; every request
            // carries its task number for the re-submission.
            switch (msgType) {
                // 添加成员
                case CREATE_USER:
                    handleCreateUser(dto, req2Task);
                    break;
                // 更新成员(部门变化)
                case UPDATE_USER:
                    handleUpdateUser(dto, req2Task);
                    break;
                // 删除成员
                case DELETE_USER:
                    handleDeleteUser(dto, req2Task);
                    break;
                // 删除部门
                case DELETE_DEPT:
                    if (CollectionUtils.isEmpty(dto.getDelDeptIds())) {
                        log.info("handleDeptDel: delDeptIds为空，bizId:{}", dto.getBizId());
                        return;
                    }
                    // handleDeleteDept returns true when there is nothing to re-submit, which ends
                    // the method early.
                    if (handleDeleteDept(dto, req2Task)) return;
                    break;
                default:
                    log.info("refreshGroupSendByNodeIds msgType={} not support", msgType.getDesc());
                    break;
            }
            req2Task.forEach((addOrModReq, groupSendTask) -> {
                try {
                    //设置操作人
                    CurrentUserInfo currentUserInfo = new CurrentUserInfo();
                    //后台更新任务
                    currentUserInfo.setId(-1L);
                    // Background re-submissions run under a synthetic user with id -1 and the
                    // task's biz and corp, set in LoginUtils before each call.
                    currentUserInfo.setBizId(groupSendTask.getBizId());
                    currentUserInfo.setCorpId(groupSendTask.getCorpId());
                    LoginUtils.setCurrentUser(currentUserInfo);

                    // Called through the proxy so proxy behaviour applies; one failing task is
                    // logged and the rest continue.
                    self.addOrModGroupSend(addOrModReq);
                } catch (Exception e) {
                    log.error("update groupsend with error, req={}", addOrModReq, e);
                }
            });
        } catch (Exception e) {
            log.error("onDepartmentMod error", e);
        }
    }

    /**
     * For corporate-API tasks, counts members who have and have not sent and chatrooms reached and
     * not reached; other task types return null.
     */
    @Override
    public ChatroomGroupSendStatisticRespDto chatroomGroupSendStatistic(String taskNum) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("chatroomGroupSendStatistic,operatorId::{},taskNum::{}", userInfo.getId(), taskNum);
        MessageGroupSendTask msgGroupSendTask = groupSendTaskMapper.queryByTaskNum(taskNum);
        // A missing task and a task of another biz get the same invalid-parameter error.
        if (msgGroupSendTask == null || !Objects.equals(msgGroupSendTask.getBizId(), userInfo.getBizId())) {
            log.info("根据taskNum:{}未查询到群发任务", taskNum);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        if (GroupSendTaskType.QYAPI.getValue() != msgGroupSendTask.getTaskType()) {
            return null;
        }
        ChatroomGroupSendStatisticRespDto respDto = new ChatroomGroupSendStatisticRespDto();
        //查询群发人员
        Map<String, Integer> weworkuserNum2SendStatusMap = grouSendWeworkMapper.querySendWeworkNumSendStatusByTaskId(msgGroupSendTask.getId());
        // No member rows returns a DTO whose counts were never set.
        if (MapUtils.isEmpty(weworkuserNum2SendStatusMap)) {
            log.warn("根据群发任务id:{}未查询到群发成员", msgGroupSendTask.getId());
            //返回给前端，群发成员数量为0，群发群数量为0
            return respDto;
        }
        //查询群发人员的userId
        Map<String, String> weworkUserIds = weworkUserMapper
                .queryWeworkUserIdMapByNums(weworkuserNum2SendStatusMap.keySet());
        //已群发人员id 和 待群发人员id
        Set<String> sendWeworkUserIds = Sets.newHashSet();
        Set<String> notSendWeworkUserIds = Sets.newHashSet();
        // Member statuses are split into sent and not-sent user ids; members with any other status
        // fall into neither set.
        for (Map.Entry<String, Integer> entry : weworkuserNum2SendStatusMap.entrySet()) {
            if (entry.getValue() == SendStatus.TO_BE_SEND.getValue()) {
                notSendWeworkUserIds.add(weworkUserIds.get(entry.getKey()));
            } else if (entry.getValue() == SendStatus.ALREADY_SEND.getValue()) {
                sendWeworkUserIds.add(weworkUserIds.get(entry.getKey()));
            }
        }
        // 群送达数量
        int deliveredChatroomCount = 0;
        // 群未送达数量
        int notDeliveredChatroomCount = 0;
        // 查询未群发人员对应的群id个数
        if (CollectionUtils.isNotEmpty(notSendWeworkUserIds)) {
            // Every room owned by a not-sent member counts as not delivered.
            notDeliveredChatroomCount = weworkChatRoomMapper.selectCountByCorpIdAndOwners(userInfo.getCorpId(), notSendWeworkUserIds);
        }
        //根据群发任务id查询对应的msgId
        Set<String> msgIds = groupSendDetailMapper.queryMsgIdsByTaskId(msgGroupSendTask.getId());
        // For sent members, per-room results of the task's messages are counted: SENT as delivered
        // and the not-delivered statuses added to not delivered. Example: unsent owners own 4
        // rooms, sent members have 6 SENT and 2 FAILED results, giving delivered 6 and not
        // delivered 6.
        if (CollectionUtils.isNotEmpty(msgIds) && CollectionUtils.isNotEmpty(sendWeworkUserIds)) {
            // 获取已群发人员对应的群id个数
            deliveredChatroomCount = weworkGroupMsgResultMapper.selectCountByMsgIdsAndStatus(userInfo.getCorpId(),
                    msgIds, sendWeworkUserIds, Collections.singletonList(GroupSendContactStatus.SENT.getValue()));
            notDeliveredChatroomCount = notDeliveredChatroomCount
                    + weworkGroupMsgResultMapper.selectCountByMsgIdsAndStatus(userInfo.getCorpId(),
                    msgIds, sendWeworkUserIds, NOT_DELIVERED_CONTACT_STATUS);
        }

        // Member counts are the sizes of the two user-id sets, 0 when a set is empty.
        respDto.setSendOwnerCount(CollectionUtils.isNotEmpty(sendWeworkUserIds) ? sendWeworkUserIds.size() : 0);
        respDto.setNotSendOwnerCount(CollectionUtils.isNotEmpty(notSendWeworkUserIds) ? notSendWeworkUserIds.size() : 0);
        respDto.setDeliveredChatroomCount(deliveredChatroomCount);
        respDto.setNotDeliveredChatroomCount(notDeliveredChatroomCount);
        return respDto;
    }

    // 处理部门删除
    private boolean handleDeleteDept(DepartmentModMsg dto, Map<AddOrModReq, MessageGroupSendTask> req2Task) {
        // Maps the deleted departments to parent org ids and queues each pending task whose
        // contact selection names any of them; returns true when there is nothing to check.
        Set<Long> delParentOrgIds = orgService.toParentOrgIds(dto.getBizId(), Sets.newHashSet(dto.getDelDeptIds()));
        if (CollectionUtils.isEmpty(delParentOrgIds)) {
            return true;
        }
        // queryNotSendOrSending takes no tenant argument, so the candidate list is not narrowed to
        // the message's biz here.
        List<MessageGroupSendTask> list = groupSendTaskMapper.queryNotSendOrSending();
        log.info("queryNotSendOrSending with need check groupsend size={}", CollectionUtils.size(list));
        if (CollectionUtils.isEmpty(dto.getUserList())) {
            return true;
        }
        // Every task is checked once per listed user; the test uses only the department ids, so
        // the user list decides only whether checking happens and how often.
        for (UserModDto userModDto : dto.getUserList()) {
            for (MessageGroupSendTask groupSendTask : list) {
                AddOrModReq addOrModReq = JSON.parseObject(groupSendTask.getParamsJson(), AddOrModReq.class);
                addOrModReq.setTaskNum(groupSendTask.getNum());
                // 群发任务中没有节点
                if (Objects.isNull(addOrModReq) || Objects.isNull(addOrModReq.getGroupsendContact())
                        || CollectionUtils.isEmpty(addOrModReq.getGroupsendContact().getNodeIds())) {
                    continue;
                }
                // 交集
                if (CollectionUtils.isNotEmpty(
                        CollectionUtils.intersection(delParentOrgIds, addOrModReq.getGroupsendContact().getNodeIds()))) {
                    // A task whose selected node ids share any element with the parent org ids is
                    // queued.
                    req2Task.put(addOrModReq, groupSendTask);
                    continue;
                }
                log.info("group send task nodeIds not found, req={}", addOrModReq);
            }
        }
        return false;
    }

    // 处理删除用户的群发任务
    private void handleDeleteUser(DepartmentModMsg dto, Map<AddOrModReq, MessageGroupSendTask> req2Task) {
        // Every pending task that a deleted member sends for is queued for re-submission, with no
        // node check.
        List<String> weworkUserNums = Lists.newArrayList();
        for (UserModDto userModDto : dto.getUserList()) {
            weworkUserNums.add(userModDto.getWeworkUserNum());
        }
        // select 待排队或排队中的群发任务，以成员为维度取
        Map<String, List<Long>> sendWeworkNum2TaskIds =
                groupSendTaskMapper.queryNotSendOrSendingTaskByWeworkUserNum(weworkUserNums);
        log.info("queryNotSendOrSendingTaskByWeworkUserNum with need check groupsend size={}",
                CollectionUtils.size(sendWeworkNum2TaskIds));
        // The mapper groups pending task ids by sending member; each task row is reloaded and its
        // saved request parsed.
        sendWeworkNum2TaskIds.forEach((sendWeworkNum, taskIds) -> {
            for (Long taskId : taskIds) {
                MessageGroupSendTask groupSendTask = groupSendTaskMapper.selectByPrimaryKey(taskId);
                AddOrModReq addOrModReq = JSON.parseObject(groupSendTask.getParamsJson(), AddOrModReq.class);
                addOrModReq.setTaskNum(groupSendTask.getNum());
                req2Task.put(addOrModReq, groupSendTask);
            }
        });
    }

    // 处理更新用户的群发任务
    private void handleUpdateUser(DepartmentModMsg dto, Map<AddOrModReq, MessageGroupSendTask> req2Task) {
        // For each changed member, added departments queue tasks whose selected nodes overlap the
        // member's parent nodes, and removed departments queue the member's pending tasks whose
        // nodes no longer overlap them.
        List<MessageGroupSendTask> list = Lists.newArrayList();
        if (Objects.isNull(dto) || CollectionUtils.isEmpty(dto.getUserList())) {
            return;
        }
        for (UserModDto userModDto : dto.getUserList()) {
            if (CollectionUtils.isNotEmpty(userModDto.getAddDeptIds())) {
                // Pending tasks are loaded on first need and reused for later members; an empty
                // result is loaded again the next time.
                if (CollectionUtils.isEmpty(list)) {
                    // select 排队中的群发任务
                    list = groupSendTaskMapper.queryNotSendOrSending();
                }
                log.info("queryNotSendOrSending with need check groupsend size={}", CollectionUtils.size(list));
                for (MessageGroupSendTask groupSendTask : list) {
                    AddOrModReq addOrModReq = JSON.parseObject(groupSendTask.getParamsJson(), AddOrModReq.class);
                    addOrModReq.setTaskNum(groupSendTask.getNum());
                    if (Objects.isNull(addOrModReq) || Objects.isNull(addOrModReq.getGroupsendContact())
                            || CollectionUtils.isEmpty(addOrModReq.getGroupsendContact().getNodeIds())
                            || Objects.isNull(userModDto) || Objects.isNull(userModDto.getParentNodeIds())) {
                        continue;
                    }
                    // 交集不为空，节点被选择了
                    if (CollectionUtils.isNotEmpty(CollectionUtils.intersection(userModDto.getParentNodeIds(),
                            addOrModReq.getGroupsendContact().getNodeIds()))) {
                        req2Task.put(addOrModReq, groupSendTask);
                        continue;
                    }
                    log.info("group send task nodeIds not found, req={}", addOrModReq);
                }
            }
            if (CollectionUtils.isNotEmpty(userModDto.getDelDeptIds())) {
                List<String> weworkUserNums = Lists.newArrayList();
                Map<String, List<Long>> weworkUserNum2NodeIds = Maps.newHashMap();
                weworkUserNums.add(userModDto.getWeworkUserNum());
                // The member's current parent nodes are what the overlap is tested against below.
                weworkUserNum2NodeIds.put(userModDto.getWeworkUserNum(), userModDto.getParentNodeIds());
                // select 待排队或排队中的群发任务，以成员为维度取
                Map<String, List<Long>> sendWeworkNum2TaskIds =
                        groupSendTaskMapper.queryNotSendOrSendingTaskByWeworkUserNum(weworkUserNums);
                log.info("queryNotSendOrSendingTaskByWeworkUserNum with need check groupsend size={}",
                        CollectionUtils.size(sendWeworkNum2TaskIds));
                sendWeworkNum2TaskIds.forEach((sendWeworkNum, taskIds) -> {
                    for (Long taskId : taskIds) {
                        MessageGroupSendTask groupSendTask = groupSendTaskMapper.selectByPrimaryKey(taskId);
                        AddOrModReq addOrModReq =
                                JSON.parseObject(groupSendTask.getParamsJson(), AddOrModReq.class);
                        addOrModReq.setTaskNum(groupSendTask.getNum());
                        if (Objects.isNull(addOrModReq) || Objects.isNull(addOrModReq.getGroupsendContact())
                                || CollectionUtils.isEmpty(addOrModReq.getGroupsendContact().getNodeIds())) {
                            continue;
                        }
                        // 节点是群发任务的子节点，但不属于新部门的子节点
                        if (CollectionUtils.isEmpty(CollectionUtils.intersection(
                                weworkUserNum2NodeIds.get(sendWeworkNum), addOrModReq.getGroupsendContact().getNodeIds()))) {
                            // Example: the member is now under nodes {5, 9}; a task selecting {3}
                            // has no overlap and is queued, while a task selecting {9} still
                            // covers the member and is left alone.
                            req2Task.put(addOrModReq, groupSendTask);
                        }
                    }
                });
            }
        }
    }

    // 处理创建用户的群发任务
    private void handleCreateUser(DepartmentModMsg dto, Map<AddOrModReq, MessageGroupSendTask> req2Task) {
        // select 排队中的群发任务
        List<MessageGroupSendTask> list = groupSendTaskMapper.queryNotSendOrSending();
        // New members are matched like added departments: a pending task is queued when its
        // selected nodes overlap the member's parent nodes.
        log.info("queryNotSendOrSending with need check groupsend size={}", CollectionUtils.size(list));
        if (CollectionUtils.isEmpty(dto.getUserList())) {
            return;
        }
        for (UserModDto userModDto : dto.getUserList()) {
            for (MessageGroupSendTask groupSendTask : list) {
                AddOrModReq addOrModReq = JSON.parseObject(groupSendTask.getParamsJson(), AddOrModReq.class);
                addOrModReq.setTaskNum(groupSendTask.getNum());
                // 群发任务中没有节点
                if (Objects.isNull(addOrModReq) || Objects.isNull(addOrModReq.getGroupsendContact())
                        || CollectionUtils.isEmpty(addOrModReq.getGroupsendContact().getNodeIds())) {
                    continue;
                }
                // 交集不为空，节点被选择了
                if (CollectionUtils.isNotEmpty(CollectionUtils.intersection(userModDto.getParentNodeIds(),
                        addOrModReq.getGroupsendContact().getNodeIds()))) {
                    req2Task.put(addOrModReq, groupSendTask);
                    continue;
                }
                log.info("group send task nodeIds not found, req={}", addOrModReq);
            }
        }
    }

    /**
     * Recalls a corporate-API task's sent messages and marks the task SEND_FAIL; missing,
     * other-biz and non-API tasks return without action.
     */
    @Override
    public void stopSend(IdReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("stopSend with req={},operatorId={}", req, currentUserInfo.getId());
        req.validate();
        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        // Returns without action when the task is missing or has no isDeleted value.
        if (Objects.isNull(task) || task.getIsDeleted() == null) {
            log.info("stopSend query task is empty");
            return;
        }
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        if (!Objects.equals(task.getBizId(), bizId)) {
            log.info("stopSend query task is empty");
            return;
        }
        // 非企业群发不处理
        if (task.getTaskType() != GroupSendTaskType.QYAPI.getValue()) {
            log.info("stopSend task is not QYAPI, taskId: {}", task.getId());
            return;
        }
        List<MessageGroupSendDetail> sendDetails = groupSendDetailMapper.getByTaskId(bizId, task.getId());
        if (CollectionUtils.isEmpty(sendDetails)) {
            log.info("stopSend query task details is empty");
            return;
        }
        // Details of one task can share a message id, so the recall runs once per distinct id.
        Set<String> msgIds =
                sendDetails.stream().map(MessageGroupSendDetail::getMsgId).collect(Collectors.toSet());
        log.info("stopSend msgIds: {}", msgIds);
        for (String msgId : msgIds) {
            try {
                ErrorCode errorCode = massMsgPushClient.recallMsg(corpId, msgId);
                log.info("stopSend recall msgId: {}, result code: {}, msg: {}", msgId, errorCode.getErrCode(),
                        errorCode.getErrMsg());
                // Only a zero error code marks the details of that message STOP_SEND; other codes
                // and exceptions are logged and the loop continues.
                if (errorCode.getErrCode() == 0) {
                    groupSendDetailMapper.updateSendDetailStatus(
                            bizId, task.getId(), msgId, null, GroupSendContactStatus.STOP_SEND.getDesc(),
                            GroupSendContactStatus.STOP_SEND.getValue(), currentUserInfo.getId());
                }
            } catch (Exception e) {
                log.error("stopSend recallMsg error, msgId: {}", msgId, e);
            }
        }
        // The task is set to SEND_FAIL after the loop, whatever the recall outcomes were.
        groupSendTaskMapper.updateSendStatus(Lists.newArrayList(task.getId()), SendStatus.SEND_FAIL.getValue());
    }




    /**
     * Sends the configured reminder to members who still have this task TO_BE_SEND, optionally to
     * one member only; sends run on the pool and failures are logged per member.
     */
    @Override
    public void remindWeworkUser(RemindWeworkUserReq req) {
        log.info("remindWeworkUser,req:{}", req);
        req.validate();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null) {
            log.info("remindWeworkUser,任务不存在");
            return;
        }

        List<MessageGroupSendWework> weworkUsers = messageGroupSendWeworkMapper.selectByTaskId(task.getId(), SendStatus.TO_BE_SEND.getValue(), req.getWeworkUserNum(), null);
        if (CollectionUtils.isEmpty(weworkUsers)) {
            log.info("remindWeworkUser,没有符合条件的员工");
            return;
        }

        Set<String> weworkUserNums = weworkUsers.stream().map(MessageGroupSendWework::getSendWeworkNum).collect(Collectors.toSet());
        // Members without a user id are skipped; when none map, nothing is sent.
        Map<String, String> weworkUserNumAndIdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);
        if(weworkUserNumAndIdMap.isEmpty()){
            log.info("remindWeworkUser,weworkUserNumAndIdMap isEmpty");
            return;
        }
        for(String weworkUserNum : weworkUserNums){
            String weworkUserId = weworkUserNumAndIdMap.get(weworkUserNum);
            if(StringUtils.isBlank(weworkUserId)){
                log.info("remindWeworkUser,weworkUserNum获取不到对应weworkUserId,weworkUserNum:{}", weworkUserNum);
                continue;
            }
            // Each reminder is its own pool job, so one failure does not stop the others; with a
            // full pool the calling thread runs it.
            threadPool.submit(() -> {
                try {
                    remindService.sendMsg(task.getCorpId(), weworkUserId, groupSendQYApiNoSendTemplate);
                } catch (Exception e) {
                    log.error("remindWeworkUser,weworkUserNum:{},提醒发送异常", weworkUserNum, e);
                }
            });
        }
    }


    /**
     * Statistics for corporate-API tasks: member counts from member rows and customer counts from
     * detail statuses; other tasks get an empty response.
     */
    @Override
    public TaskStatisticResp taskStatistic(TaskStatisticReq req) {
        log.info("taskStatistic,req:{}", req);
        req.validate();
        TaskStatisticResp resp = new TaskStatisticResp();
        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null) {
            log.info("taskStatistic,任务不存在");
            return resp;
        }
        if (GroupSendTaskType.QYAPI.getValue() != task.getTaskType().intValue()) {
            log.info("taskStatistic,任务不是企业统一群发");
            return resp;
        }

        // Counters start at zero, so a not-started task reports zeros for everything except the
        // unsent figures.
        resp.setSendWeworkUserCount(0);
        resp.setSendCustomerCount(0);
        resp.setCustomerAccessLimitCount(0);
        resp.setNonFriendSendFailureCount(0);
        int unSendWeworkUserCount= messageGroupSendWeworkMapper.countByTaskId(task.getId(), SendStatus.TO_BE_SEND.getValue());
        resp.setUnSendWeworkUserCount(unSendWeworkUserCount);

        // Before sending, the unsent customer count is the task's stored sendCount.
        if(task.getSendStatus()<=SendStatus.TO_BE_SEND.getValue()){
            resp.setUnSendCustomerCount(task.getSendCount());
        }else{
            int sendWeworkUserCount = messageGroupSendWeworkMapper.countByTaskId(task.getId(), SendStatus.ALREADY_SEND.getValue());
            resp.setSendWeworkUserCount(sendWeworkUserCount);
            // Once sending has started, detail rows with status TO_BE_SEND, SENDING, ALREADY_SEND
            // or SEND_FAIL are tallied; expired details are not read. With no such rows the
            // response keeps its zeros.
            List<MessageGroupSendDetail> details=messageGroupSendDetailMapper.queryStatusByTaskIdAndStatus(task.getId(), Arrays.asList(SendStatus.TO_BE_SEND.getValue(),SendStatus.SENDING.getValue(),SendStatus.ALREADY_SEND.getValue(),SendStatus.SEND_FAIL.getValue()));
            if(CollectionUtils.isEmpty(details)){
                log.info("taskStatistic,没有符合状态的detail");
                return resp;
            }
            int sendCustomerCount=0;
            int unSendCustomerCount=0;
            int customerAccessLimitCount=0;
            int nonFriendSendFailureCount=0;
            for(MessageGroupSendDetail detail:details){
                Integer sendStatus=detail.getStatus();
                Integer contactStatus=detail.getContactStatus();
                if(SendStatus.ALREADY_SEND.getValue()==sendStatus){
                    sendCustomerCount++;
                }

                // Statuses up to SENDING count as unsent; a TO_BE_SEND detail with LIMITED contact
                // status therefore counts both as unsent and as access-limited.
                if(SendStatus.SENDING.getValue()>=sendStatus){
                    unSendCustomerCount++;
                }

                // Failed and to-be-sent details are split by contact status: LIMITED and
                // NOT_FRIEND have their own counters, and a failed detail with no contact status
                // adds to unsent. Example: SEND_FAIL with null contact status adds 1 to unsent;
                // SEND_FAIL with FAILED contact status changes no counter.
                if(SendStatus.SEND_FAIL.getValue()==sendStatus||SendStatus.TO_BE_SEND.getValue()==sendStatus){
                    if(contactStatus!=null){
                        if(GroupSendContactStatus.LIMITED.getValue() == contactStatus){
                            customerAccessLimitCount++;
                        }else if(GroupSendContactStatus.NOT_FRIEND.getValue() == contactStatus){
                            nonFriendSendFailureCount++;
                        }
                    }else if(SendStatus.SEND_FAIL.getValue()==sendStatus){
                        unSendCustomerCount++;
                    }

                }
            }
            resp.setSendCustomerCount(sendCustomerCount);
            resp.setUnSendCustomerCount(unSendCustomerCount);
            resp.setCustomerAccessLimitCount(customerAccessLimitCount);
            resp.setNonFriendSendFailureCount(nonFriendSendFailureCount);
        }
        return resp;
    }

    /**
     * Lists the chatrooms of a task's sending owners with owner details and send state, filtered
     * by owner name, chatroom name and send status, and paged.
     */
    @Override
    public List<ReceiveListRespDto> receiveList(ReceiveListReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("receiveList,operatorId:{},req:{}", userInfo.getId(), req);
        req.validateParams();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null) {
            log.info("根据taskNum:{}未查询到记录", req.getTaskNum());
            return Collections.emptyList();
        }

        //根据ownerName获取成员id
        Set<String> frontendWeworkUserIds = Sets.newHashSet();
        // A name filter that matches no member, or no room, returns an empty list rather than
        // being ignored.
        if(StringUtils.isNotEmpty(req.getOwnerName())) {
            Set<String> weworkUserIdsByName = weworkUserMapper.selectWeworkUserIdByName(userInfo.getCorpId(),
                    req.getOwnerName());
            if (CollectionUtils.isEmpty(weworkUserIdsByName)) {
                log.info("根据corpId:{},ownerName:{}未查询到成员id", userInfo.getCorpId(), req.getOwnerName());
                return Collections.emptyList();
            }
            frontendWeworkUserIds.addAll(weworkUserIdsByName);
        }

        //根据chatroomName获取群id
        Set<String> frontendWeworkRoomIds = null;
        if(StringUtils.isNotBlank(req.getChatroomName())){
            frontendWeworkRoomIds = weworkChatRoomMapper.queryWeworkRoomIdsByName(userInfo.getCorpId(), req.getChatroomName());
            if(CollectionUtils.isEmpty(frontendWeworkRoomIds)){
                log.info("根据corpId:{},chatroomName:{}未查询到群id", userInfo.getCorpId(), req.getChatroomName());
                return Collections.emptyList();
            }
        }
        //根据taskId获取群主以及群主发送状态
        Map<String, Integer> sendWeworkUserNum2StatusMap = messageGroupSendWeworkMapper.querySendWeworkNumSendStatusByTaskId(task.getId());
        // No member rows for the task means there are no owners and the list is empty.
        if (MapUtils.isEmpty(sendWeworkUserNum2StatusMap)) {
            log.info("根据任务id:{}未查询到群主id", task.getId());
            return Collections.emptyList();
        }
        //获取群主列表
        List<WeworkUser> weworkUsers = weworkUserMapper.queryListByWeworkUserNums(sendWeworkUserNum2StatusMap.keySet());
        //key:weworkUserNum, value:weworkUserId
        Map<String, String> weworkUserNum2weworkUserIdMap = Maps.newHashMap();
        Map<String, WeworkUser> weworkUserId2WeworkUserMap = Maps.newHashMap();
        // Builds member number to user id and user id to user maps; owners are matched to rooms by
        // user id.
        for(WeworkUser weworkUser : weworkUsers){
            weworkUserNum2weworkUserIdMap.put(weworkUser.getNum(), weworkUser.getWeworkUserId());
            weworkUserId2WeworkUserMap.put(weworkUser.getWeworkUserId(), weworkUser);
        }

        Set<String> sendWeworkUserIds=Sets.newHashSet();
        Set<String> notSendWeworkUserIds=Sets.newHashSet();
        // Members are split into sent and not sent by their row status; members without a user id
        // are skipped.
        for(Map.Entry<String, Integer> entry : sendWeworkUserNum2StatusMap.entrySet()){
            String weworkUserId = weworkUserNum2weworkUserIdMap.get(entry.getKey());
            if(StringUtils.isEmpty(weworkUserId)){
                log.info("根据weworkUserNum:{}未查询到weworkUserId", entry.getKey());
                continue;
            }
            if(entry.getValue().intValue() == SendStatus.TO_BE_SEND.getValue()){
                notSendWeworkUserIds.add(weworkUserId);
                continue;
            }
            if(entry.getValue().intValue() == SendStatus.ALREADY_SEND.getValue()){
                sendWeworkUserIds.add(weworkUserId);
                continue;
            }
        }

        List<WeworkChatRoom> weworkChatRooms;
        //根据群主id获取weworkRoomId,sendTime
        //key:weworkRoomId, value:发送时间
        Map<String, Date> weworkRoomId2SendTimeMap = Maps.newHashMap();
        int count;
        //发送状态为空时，根据群主id列表，群名筛选群主列表信息：1)已发送群主id列表的群名筛选对应的群，群发送时间 2）未发群主id列表的群名筛选对应的群
        if(req.getSendStatus() == null){

            // No status filter: both sets are narrowed by the owner filter, sent members
            // contribute the rooms in their message results with send times, and unsent members
            // contribute every room they own.
            if(CollectionUtils.isNotEmpty(frontendWeworkUserIds)){
                sendWeworkUserIds.retainAll(frontendWeworkUserIds);
                notSendWeworkUserIds.retainAll(frontendWeworkUserIds);
            }
            if(CollectionUtils.isEmpty(sendWeworkUserIds)&&CollectionUtils.isEmpty(notSendWeworkUserIds)){
                log.info("taskId:{},sendWeworkUserIds,notSendWeworkUserIds都为空", task.getId());
                return Collections.emptyList();
            }

            Set<String> sendWeworkRoomIds=Sets.newHashSet();
            if(CollectionUtils.isNotEmpty(sendWeworkUserIds)){
                //根据taskId查询群发消息id
                Set<String> msgIds=groupSendDetailMapper.queryMsgIdsByTaskId(task.getId());
                if(CollectionUtils.isNotEmpty(msgIds)){

                    List<WeworkGroupMsgResult> weworkGroupMsgResults=weworkGroupMsgResultMapper.queryTaskSendListByParams(userInfo.getCorpId(),msgIds,sendWeworkUserIds, frontendWeworkRoomIds, null);
                    weworkRoomId2SendTimeMap=weworkGroupMsgResults.stream().collect(Collectors.toMap(WeworkGroupMsgResult::getWeworkRoomId, WeworkGroupMsgResult::getSendTime));
                    sendWeworkRoomIds.addAll(weworkRoomId2SendTimeMap.keySet());
                }
            }

            if(CollectionUtils.isEmpty(sendWeworkRoomIds)&&CollectionUtils.isEmpty(notSendWeworkUserIds)){
                log.info("taskId:{},sendWeworkRoomIds,notSendWeworkUserIds都为空", task.getId());
                return Collections.emptyList();
            }

            // One paged query covers rooms owned by unsent members together with the sent room
            // ids, within the room-name filter.
            weworkChatRooms=weworkChatRoomMapper.queryListWhenSendStatusIsNull(userInfo.getCorpId(),notSendWeworkUserIds,sendWeworkRoomIds, frontendWeworkRoomIds,req.getPageDto());
            if(CollectionUtils.isEmpty(weworkChatRooms)){
                return Collections.emptyList();
            }
            count=weworkChatRoomMapper.queryCountWhenSendStatusIsNull(userInfo.getCorpId(),notSendWeworkUserIds,sendWeworkRoomIds, frontendWeworkRoomIds);


        }else if(req.getSendStatus() == SendStatus.TO_BE_SEND.getValue()){ //根据未群发成员id，获取相应的群
            // TO_BE_SEND: rooms owned by unsent members, paged by the room query; no send times
            // are known.
            if(CollectionUtils.isNotEmpty(frontendWeworkUserIds)){
                notSendWeworkUserIds.retainAll(frontendWeworkUserIds);
            }
            if(CollectionUtils.isEmpty(notSendWeworkUserIds)){
                log.info("群发任务id:{}未发送的成员为空", task.getId());
                return Collections.emptyList();
            }
            weworkChatRooms = weworkChatRoomMapper.queryListByOwnersAndWeworkRoomIds(userInfo.getCorpId(), notSendWeworkUserIds, frontendWeworkRoomIds, req.getPageDto());
            if(CollectionUtils.isEmpty(weworkChatRooms)){
                return Collections.emptyList();
            }
            count = weworkChatRoomMapper.queryCountByOwnersAndWeworkRoomIds(userInfo.getCorpId(), notSendWeworkUserIds, frontendWeworkRoomIds);
        }else{ //根据已群发成员id,获取对应群发各群信息

            // Any other status: rooms come from sent members' message results, paged on those
            // results, and are then loaded by id.
            if(CollectionUtils.isNotEmpty(frontendWeworkUserIds)){
                sendWeworkUserIds.retainAll(frontendWeworkUserIds);
            }
            if(CollectionUtils.isEmpty(sendWeworkUserIds)){
                log.info("群发任务id:{}已发送的成员为空", task.getId());
                return Collections.emptyList();
            }
            //根据taskId查询群发消息id
            Set<String> msgIds=groupSendDetailMapper.queryMsgIdsByTaskId(task.getId());
            if(CollectionUtils.isEmpty(msgIds)){
                log.info("发送状态为已发送，根据群发任务id:{}未查询到msgIds", task.getId());
                return Collections.emptyList();
            }
            //根据发送的owners获取群信息
            List<WeworkGroupMsgResult> groupMsgResults = weworkGroupMsgResultMapper.queryTaskSendListByParams(userInfo.getCorpId(), msgIds, sendWeworkUserIds, frontendWeworkRoomIds, req.getPageDto());

            if(CollectionUtils.isEmpty(groupMsgResults)){
                return Collections.emptyList();
            }
            count = weworkGroupMsgResultMapper.queryTaskSendCountByParams(userInfo.getCorpId(), msgIds, sendWeworkUserIds, frontendWeworkRoomIds);
            Set<String> weworkChatRoomIds=Sets.newHashSet();
            for(WeworkGroupMsgResult msgResult : groupMsgResults){
                weworkChatRoomIds.add(msgResult.getWeworkRoomId());
                weworkRoomId2SendTimeMap.put(msgResult.getWeworkRoomId(), msgResult.getSendTime());
            }

            weworkChatRooms = weworkChatRoomMapper.queryByChatRoomIds(userInfo.getCorpId(), weworkChatRoomIds);
        }
        // The page total comes from the count query of whichever mode ran.
        req.getPageDto().setCount(count);
        return buildReceiveList(weworkChatRooms, weworkUserId2WeworkUserMap, weworkRoomId2SendTimeMap);
    }

    /**
     * A room is ALREADY_SEND when a send time is known for it and TO_BE_SEND otherwise, regardless
     * of its owner's member status.
     */
    private List<ReceiveListRespDto> buildReceiveList(List<WeworkChatRoom> weworkChatRooms, Map<String, WeworkUser> weworkUserId2WeworkUserMap, Map<String, Date> weworkRoomId2SendTimeMap) {
        if(CollectionUtils.isEmpty(weworkChatRooms)){
            return Collections.emptyList();
        }
        List<ReceiveListRespDto> respDtos = Lists.newArrayList();
        for(WeworkChatRoom weworkRoom : weworkChatRooms){
            ReceiveListRespDto respDto = new ReceiveListRespDto();
            respDtos.add(respDto);
            respDto.setChatroomId(weworkRoom.getWeworkRoomId());
            respDto.setChatroomName(weworkRoom.getName());
            // Owner name and avatar are filled only when the room's owner is among the task's
            // members.
            if (MapUtils.isNotEmpty(weworkUserId2WeworkUserMap) && weworkUserId2WeworkUserMap.containsKey(weworkRoom.getOwner())) {
                respDto.setOwnerName(weworkUserId2WeworkUserMap.get(weworkRoom.getOwner()).getName());
                respDto.setOwnerAvatar(weworkUserId2WeworkUserMap.get(weworkRoom.getOwner()).getAvatar());
            }
            if (MapUtils.isNotEmpty(weworkRoomId2SendTimeMap) && weworkRoomId2SendTimeMap.containsKey(weworkRoom.getWeworkRoomId())) {
                respDto.setSendTime(weworkRoomId2SendTimeMap.get(weworkRoom.getWeworkRoomId()));
                respDto.setSendStatus(SendStatus.ALREADY_SEND.getValue());
                respDto.setSendStatusStr(SendStatus.ALREADY_SEND.getDesc());
            }else{
                respDto.setSendStatus(SendStatus.TO_BE_SEND.getValue());
                respDto.setSendStatusStr(SendStatus.TO_BE_SEND.getDesc());
            }
        }
        return respDtos;
    }


    /**
     * Per-member detail for corporate-API tasks: expected recipients per member and, once sending
     * has started, delivered, failed and pending counts.
     */
    @Override
    public List<WeworkUserSendDetailResp> taskWeworkUserSendDetail(WeworkUserSendDetailReq req) {
        log.info("taskWeworkUserSendDetail,req:{}", req);
        req.validate();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null) {
            log.info("taskWeworkUserSendDetail,任务不存在");
            return Collections.emptyList();
        }

        if (GroupSendTaskType.QYAPI.getValue() != task.getTaskType()) {
            log.info("taskWeworkUserSendDetail,任务不是企业统一群发");
            return Collections.emptyList();
        }

        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();

        // The total is counted with the same status filter before paging; zero returns an empty
        // list and skips the other queries.
        int count = messageGroupSendWeworkMapper.countByTaskId(task.getId(), req.getSendStatus());
        if (count == 0) {
            return Collections.emptyList();
        }
        PageDto pageDto = req.getPageDto();
        if (pageDto != null) {
            pageDto.setCount(count);
        }
        // 群发成员
        List<MessageGroupSendWework> groupSendWeworkList = messageGroupSendWeworkMapper.selectByTaskId(task.getId(), req.getSendStatus(), null, pageDto);
        Set<String> weworkUserNums = groupSendWeworkList.stream().map(MessageGroupSendWework::getSendWeworkNum).collect(Collectors.toSet());
        List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
        Map<String, WeworkUser> weworkUserMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum, Function.identity()));
        // 预计送达
        Map<String, Integer> preSendCountMap = getPreSendCount(currentUserInfo, task);
        // A not-started task shows only member info and the expected count.
        if (task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue()) {
            return buildRespWhenTaskToBeSend(preSendCountMap, groupSendWeworkList, weworkUserMap);
        }
        return buildResp(preSendCountMap, groupSendWeworkList, task, weworkUserMap);
    }

    /**
     * Pages a task's owners with send state and room counts, optionally filtered by owner name and
     * send status.
     */
    @Override
    public List<OwnerSendListRespDto> ownerSendList(OwnerSendListReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("ownerSendList,operatorId:{},req:{}", userInfo.getId(), req);
        req.validateParams();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null) {
            log.info("根据taskNum:{}未查询到群发任务", req.getTaskNum());
            return Collections.emptyList();
        }

        Set<String> weworkUserNums = Sets.newHashSet();
        // An owner name that matches no member returns an empty list.
        if (StringUtils.isNotBlank(req.getOwnerName())) {
            weworkUserNums = weworkUserMapper.queryWeworkUserNumsByName(userInfo.getCorpId(), req.getOwnerName());
            if (CollectionUtils.isEmpty(weworkUserNums)) {
                log.info("根据corpId:{},ownerName:{}未查询到群主", userInfo.getCorpId(), req.getOwnerName());
                return Collections.emptyList();
            }
        }

        List<MessageGroupSendWework> groupSendWeworks = messageGroupSendWeworkMapper.queryListByParams(task.getId(), weworkUserNums, req.getSendStatus(), req.getPageDto());
        if (CollectionUtils.isEmpty(groupSendWeworks)) {
            return Collections.emptyList();
        }
        // The total comes from the count query with the same filters.
        int count = messageGroupSendWeworkMapper.queryCountByParams(task.getId(), weworkUserNums, req.getSendStatus());
        req.getPageDto().setCount(count);

        return buildOwerSendList(userInfo.getCorpId(), task.getId(), groupSendWeworks);
    }

    /**
     * Splits the page's members into not sent (TO_BE_SEND) and sent (any other status), resolves
     * their user ids, and fills room counts from the room table or from message results.
     */
    private List<OwnerSendListRespDto> buildOwerSendList(String corpId, Long taskId, List<MessageGroupSendWework> groupSendWeworks) {
        Set<String> pageWeworkUserNums = Sets.newHashSet();
        Set<String> sendWeworkUserNums = Sets.newHashSet();
        Set<String> sendWeworkUserIds = Sets.newHashSet();
        Set<String> notSendWeworkUserNums = Sets.newHashSet();
        Set<String> notSendWeworkUserIds = Sets.newHashSet();

        for (MessageGroupSendWework groupSendWework : groupSendWeworks) {
            String sendWeworkNum = groupSendWework.getSendWeworkNum();
            pageWeworkUserNums.add(sendWeworkNum);
            if (SendStatus.TO_BE_SEND.getValue() == groupSendWework.getSendStatus()) {
                notSendWeworkUserNums.add(sendWeworkNum);
            } else {
                sendWeworkUserNums.add(sendWeworkNum);
            }
        }

        List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUsersByNums(corpId, pageWeworkUserNums);
        Map<String, WeworkUser> weworkUserNum2WeworkUserMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum, Functions.identity()));

        for (Map.Entry<String, WeworkUser> entry : weworkUserNum2WeworkUserMap.entrySet()) {
            if (notSendWeworkUserNums.contains(entry.getValue().getNum())) {
                notSendWeworkUserIds.add(entry.getValue().getWeworkUserId());
            } else {
                sendWeworkUserIds.add(entry.getValue().getWeworkUserId());
            }
        }

        // Unsent owners report every room they own as the total, with 0 sent.
        Map<String, Integer> weworkUserId2TotalRoomCountMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(notSendWeworkUserIds)) {
            weworkUserId2TotalRoomCountMap = weworkChatRoomMapper.queryOwnerRoomCount(corpId, notSendWeworkUserIds);
        }

        Set<String> msgIds = groupSendDetailMapper.queryMsgIdsByTaskId(taskId);
        Map<String, Integer> weworkUserId2SendCountMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(msgIds) && CollectionUtils.isNotEmpty(sendWeworkUserIds)) {
            weworkUserId2SendCountMap = weworkGroupMsgResultMapper.queryOwnerSendCount(corpId, sendWeworkUserIds, msgIds);
        }
        List<OwnerSendListRespDto> respDtos = Lists.newArrayList();

        for (MessageGroupSendWework groupSendWework : groupSendWeworks) {
            String weworkUserNum = groupSendWework.getSendWeworkNum();
            WeworkUser weworkUser = weworkUserNum2WeworkUserMap.get(weworkUserNum);
            // Members without a user record are left out of the response.
            if (weworkUser == null) {
                continue;
            }
            OwnerSendListRespDto respDto = new OwnerSendListRespDto();
            respDtos.add(respDto);
            respDto.setOwnerId(weworkUserNum);
            respDto.setOwnerName(weworkUser.getName());
            respDto.setOwnerAvatar(weworkUser.getAvatar());
            respDto.setSendStatus(groupSendWework.getSendStatus());
            respDto.setSendStatusStr(SendStatus.getType(groupSendWework.getSendStatus()).getDesc());
            if (SendStatus.TO_BE_SEND.getValue() == groupSendWework.getSendStatus()) {
                Integer totalCount = weworkUserId2TotalRoomCountMap.get(weworkUser.getWeworkUserId());
                respDto.setTotalCount(totalCount != null ? totalCount : 0);
                respDto.setSendCount(0);
            } else {
                // Sent owners report the number of their message results for the task as both
                // total and sent. Example: 7 results give total 7 and sent 7.
                Integer sendCount = weworkUserId2SendCountMap.get(weworkUser.getWeworkUserId());
                sendCount = sendCount != null ? sendCount : 0;
                respDto.setTotalCount(sendCount);
                respDto.setSendCount(sendCount);
                respDto.setSendTime(groupSendWework.getSendTime());
            }
        }
        return respDtos;
    }

    /**
     * Tallies all of the task's details per sending member and merges the tallies into the paged
     * member rows.
     */
    private List<WeworkUserSendDetailResp> buildResp(Map<String, Integer> preSendCountMap, List<MessageGroupSendWework> groupSendWeworkList, MessageGroupSendTask task, Map<String, WeworkUser> weworkUserMap) {
        Map<String, Integer> validMap = new HashMap<>();
        Map<String, Integer> failMap = new HashMap<>();
        Map<String, Integer> sendMap = new HashMap<>();
        Map<String, Integer> noSendMap = new HashMap<>();

        // Reads every detail of the task, not only those of the members on this page.
        List<MessageGroupSendDetail> sendDetails = messageGroupSendDetailMapper.selectByTaskId(task.getId());
        for (MessageGroupSendDetail sendDetail : sendDetails) {
            String sendWeworkNum = sendDetail.getSendWeworkNum();
            if (StringUtils.isBlank(sendWeworkNum)) {
                continue;
            }
            Integer orDefault = validMap.getOrDefault(sendWeworkNum, 0);
            validMap.put(sendWeworkNum, ++orDefault);
            Integer status = sendDetail.getStatus();
            // Example for member a with five details, two TO_BE_SEND, two ALREADY_SEND and one
            // SEND_FAIL: valid 5, undelivered 2, delivered 2, failed 1.
            if (status <= SendStatus.SENDING.getValue()) {
                // 待发
                Integer noSend = noSendMap.getOrDefault(sendWeworkNum, 0);
                noSendMap.put(sendWeworkNum, ++noSend);
            } else if (status == SendStatus.ALREADY_SEND.getValue()) {
                // 成功
                Integer send = sendMap.getOrDefault(sendWeworkNum, 0);
                sendMap.put(sendWeworkNum, ++send);
            } else if (status == SendStatus.SEND_FAIL.getValue() || status == SendStatus.ALREADY_EXPIRE.getValue()) {
                // 发送失败、已超时
                Integer fail = failMap.getOrDefault(sendWeworkNum, 0);
                failMap.put(sendWeworkNum, ++fail);
            }
        }
        List<WeworkUserSendDetailResp> list = new ArrayList<>();
        for (MessageGroupSendWework sendWework : groupSendWeworkList) {
            String sendWeworkNum = sendWework.getSendWeworkNum();
            WeworkUserSendDetailResp resp = new WeworkUserSendDetailResp();
            list.add(resp);
            WeworkUser weworkUser = weworkUserMap.get(sendWeworkNum);
            if (weworkUser != null) {
                resp.setWeworkUserName(weworkUser.getName());
                resp.setWeworkUserAvatar(weworkUser.getAvatar());
            }
            resp.setSendStatus(sendWework.getSendStatus());
            resp.setWeworkUserNum(sendWeworkNum);
            Integer preCount = preSendCountMap.get(sendWeworkNum);
            resp.setSendCount(preCount);

            // validSendCount stays null for a member with no details, while the other counts
            // default to 0; sendCount is the expected number from the cached query and may also be
            // null.
            Integer validCount = validMap.get(sendWeworkNum);
            resp.setValidSendCount(validCount);

            Integer failCount = failMap.get(sendWeworkNum);
            resp.setFailCount(failCount == null ? 0 : failCount);

            Integer sendCount = sendMap.get(sendWeworkNum);
            resp.setDeliveredCount(sendCount == null ? 0 : sendCount);

            Integer noSendCount = noSendMap.get(sendWeworkNum);
            resp.setUnDeliveredCount(noSendCount == null ? 0 : noSendCount);
        }
        return list;
    }

    /**
     * 任务处于待发状态，直接返回
     */
    private List<WeworkUserSendDetailResp> buildRespWhenTaskToBeSend(Map<String, Integer> preSendCountMap,
                                                                     List<MessageGroupSendWework> groupSendWeworkList, Map<String, WeworkUser> weworkUserMap) {
        // Only name, avatar, status and expected count are filled; the delivery counts are left
        // unset.
        List<WeworkUserSendDetailResp> respList = new ArrayList<>();
        for (MessageGroupSendWework sendWework : groupSendWeworkList) {
            String sendWeworkNum = sendWework.getSendWeworkNum();
            WeworkUserSendDetailResp resp = new WeworkUserSendDetailResp();
            respList.add(resp);
            WeworkUser weworkUser = weworkUserMap.get(sendWeworkNum);
            if (weworkUser != null) {
                resp.setWeworkUserName(weworkUser.getName());
                resp.setWeworkUserAvatar(weworkUser.getAvatar());
            }
            resp.setSendStatus(sendWework.getSendStatus());
            resp.setWeworkUserNum(sendWeworkNum);
            Integer preCount = preSendCountMap.get(sendWeworkNum);
            resp.setSendCount(preCount);
        }
        return respList;
    }


    /**
     * Counts expected recipients per sending member from the task's cached query result.
     */
    private Map<String, Integer> getPreSendCount(CurrentUserInfo userInfo, MessageGroupSendTask task) {
        String queryRequestId = task.getQueryRequestId();
        // 无查询记录时按任务创建参数重新查询
        if (StringUtils.isBlank(queryRequestId)) {
            // Without a stored request id the recipient search is rerun from the saved request;
            // unlike queryNotStartDetail, the new id is not written back to the task.
            AddOrModReq req1 = null;
            try {
                req1 = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
            } catch (IOException e) {
                log.error("taskWeworkUserSendDetail,解析群发任务创建参数异常");
                return Collections.emptyMap();
            }
            req1.resetQuery();
            AtomicReference<String> requestIdStore = new AtomicReference<>();
            groupSendWrapService.buildRemindDetailReqDtos(req1, LoginUtils.getCurrentUser(), new ArrayList<>(), requestIdStore);
            queryRequestId = requestIdStore.get();
        }

        // When no request id is available the counts are empty.
        if(StringUtils.isBlank(queryRequestId)) {
            return Collections.emptyMap();
        }

        WeworkTmpStore tmpStore = weworkTmpStoreMapper.queryByRequestId(queryRequestId);
        String contactJson = tmpStore.getStoreBody();
        List<SelectedContact2WeworkUserDto> contactList = JSONArray.parseArray(contactJson, SelectedContact2WeworkUserDto.class);
        Map<String, Integer> resMap = new HashMap<>();
        // Each entry with a member number adds one. Example: entries for members a, a and b give
        // {a: 2, b: 1}; entries with a blank member are ignored.
        for (SelectedContact2WeworkUserDto dto : contactList) {
            String weworkNum = dto.getWeworkNum();
            if (StringUtils.isBlank(weworkNum)) {
                continue;
            }
            Integer orDefault = resMap.getOrDefault(weworkNum, 0);
            resMap.put(weworkNum, ++orDefault);
        }
        return resMap;
    }
}
