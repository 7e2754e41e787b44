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

@Slf4j
@Service
public class GroupSendServiceImpl implements GroupSendService {

    public static final String MEETING_PLACEHOLDER = "${customstr}";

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

    private final int size = Runtime.getRuntime().availableProcessors();
    private final ExecutorService threadPool = new ThreadPoolExecutor(size, size * 2, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(2048), new NamedThreadFactory("groupSendService"), new ThreadPoolExecutor.CallerRunsPolicy());

    public static final List<Integer> vipGroupSend = Lists.newArrayList(
            GroupSendTaskType.VIP_GROUP_SEND_CHATROOM.getValue(), GroupSendTaskType.VIP_GROUP_SEND_CUSTOMER.getValue(), GroupSendTaskType.VIP_GROUP_SEND_NOTICE.getValue());

    @Autowired
    private GroupSendService self;

    private static final List<Integer> NOT_DELIVERED_CONTACT_STATUS = Lists.newArrayList(
            GroupSendContactStatus.NOT_SEND.getValue(),
            GroupSendContactStatus.NOT_FRIEND.getValue(),
            GroupSendContactStatus.LIMITED.getValue(),
            GroupSendContactStatus.FAILED.getValue()
    );

    @Value("${groupsend.qyapi.nosend}")
    private String groupSendQYApiNoSendTemplate;

    @Resource
    private MessageGroupSendWeworkMapper messageGroupSendWeworkMapper;

    @Resource
    private MessageGroupSendDetailMapper messageGroupSendDetailMapper;

    /**
     * 新增或修改群发消息
     */
    @Override
    public AddOrModResp addOrModGroupSend(AddOrModReq req) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        log.info("addOrModGroupSend with req={},operatorId={}", req, user.getId());
        GroupSendWrapResp resp = groupSendWrapService.addOrModGroupSend(req);
        if (resp != null && resp.getOpType() != null) {
            sendMessageToKafka(resp.getTask(), resp.getOpType(), resp.isCreateByMeeting());
        }
        AddOrModResp addOrModResp = new AddOrModResp();
        addOrModResp.setTaskNum(resp != null ? resp.getTask().getNum() : null);
        return addOrModResp;
    }

    private void sendMessageToKafka(MessageGroupSendTask messageGroupSendTask, int opType, boolean isCreateByMeeting) {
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
            kafkaClientUtils.sendMessage(meetingGroupSendTopic, messageGroupSendTask.getNum(),  JacksonUtils.getInstance().writeValueAsString(groupSendEntity));
        } catch (Exception e) {
            log.error("sendMessage to {} with error", meetingGroupSendTopic, e);
        }
    }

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

        boolean checkDeleteRight = entity.getSendStatus() <= SendStatus.TO_BE_SEND.getValue();

        if (!checkDeleteRight) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "消息状态仅为待发送的任务可删除");
        }

        groupSendTaskMapper.logicDeleteById(entity.getId(), user.getId());
        // 删除此任务关联的提醒
        DisableRemindReqDto disableRemindReqDto = new DisableRemindReqDto(entity.getId(), 2);
        remindService.disableRemind(disableRemindReqDto);

        // 删除此任务关联的素材
        DelMaterialReqDto delMaterialReqDto = new DelMaterialReqDto();
        delMaterialReqDto.setFkId(entity.getId());
        delMaterialReqDto.setFkType(1);
        materialManagerService.delete(delMaterialReqDto);
    }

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

        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryEveryStatusCountByTaskIds(Lists.newArrayList(entity.getId()));
        Id2StatusCount id2StatusCount = null;
        if (CollectionUtils.isNotEmpty(id2StatusCounts)) {
            id2StatusCount = id2StatusCounts.get(0);
        }

        if (req.getTaskStatus().equals(entity.getTaskStatus())) {
            if (req.getTaskStatus().equals(TaskStatus.NORMAL.getValue())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务已启用");
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务已禁用");
            }

        }
        // 仅对系统群发类型的任务：发送时间未到才可启用或禁用
        if (entity.getTaskType().equals(GroupSendTaskType.QYAPI.getValue())) {
            if (req.getTaskStatus().equals(TaskStatus.BANED.getValue())) {
                Preconditions.checkArgument(entity.getSendTime().after(new Date()), "系统群发任务已经启动，不可禁用");
            }

            if (req.getTaskStatus().equals(TaskStatus.NORMAL.getValue())) {
                Preconditions.checkArgument(entity.getSendTime().after(new Date()), "消息已经超过发送时间，不支持启用");
            }

        }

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
            if (!entity.getTaskStatus().equals(TaskStatus.BANED.getValue())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只有禁用任务可启用");
            }
        }
        if (req.getTaskStatus().equals(TaskStatus.BANED.getValue())) {
            groupSendTaskService.disableTask(req.getTaskNum(), user.getId());
            // 删除此任务关联的提醒
            DisableRemindReqDto disableRemindReqDto = new DisableRemindReqDto(entity.getId(), 2);
            remindService.disableRemind(disableRemindReqDto);
        } else {
            groupSendTaskService.enableTask(req.getTaskNum(), user.getId());
        }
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
        if (entity.getFkType().equals(GroupSendFkType.SOP.getType())) {
            List<MessageGroupSendTask> tasks = queryEntityByFkTasks(entity.getFkTaskId(), GroupSendFkType.getInstance(entity.getFkType()));
            int bandSize = tasks.stream().filter(a -> a.getTaskStatus().equals(TaskStatus.BANED.getValue())).collect(Collectors.toList()).size();
            if (bandSize == tasks.size()) {
                sopMapper.updateTaskStatus(entity.getFkTaskId(), TaskStatus.BANED.getValue(),user.getId());
            } else if (bandSize == 0) {
                sopMapper.updateTaskStatus(entity.getFkTaskId(), TaskStatus.NORMAL.getValue(),user.getId());
            }
        }
    }

}
