/*
 * Manages SOP records, each a titled plan that owns a set of group-send child tasks linked back to
 * it by foreign-key type SOP and the SOP's row id. Saving writes the SOP row, then creates or
 * updates one child task per scheduled content item through GroupSendService, and finally stores
 * the whole request as JSON carrying the child task numbers, so detail reads can rebuild the form
 * from it. Delete, enable/disable and edit load the SOP by its number and refuse when it is
 * missing, logically deleted or already sent. The list view joins SOP rows with child task states,
 * send-detail counts and updater names to report progress per SOP.
 */
package com.syrizo.scrm.groupsend.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendSource;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.enums.TaskStatus;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount2Dto;
import com.syrizo.scrm.dal.groupsend.dto.SopListReq;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSop;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSopMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.EditTaskStatusReq;
import com.syrizo.scrm.groupsend.dto.request.IdReq;
import com.syrizo.scrm.groupsend.dto.request.sop.EditSopReqDto;
import com.syrizo.scrm.groupsend.dto.request.sop.SopAddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.sop.SopContentAndTimeDto;
import com.syrizo.scrm.groupsend.dto.request.sop.SopDateGroup;
import com.syrizo.scrm.groupsend.dto.response.AddOrModResp;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import com.syrizo.scrm.groupsend.dto.response.SopGroupSendProcessDto;
import com.syrizo.scrm.groupsend.dto.response.sop.SopListRespDto;
import com.syrizo.scrm.groupsend.service.GroupSendFillService;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendSopService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 群发sop
 * - 创建
 * - 修改
 * - 删除
 * - 查询
 */
@Service
public class GroupSendSopServiceImpl implements GroupSendSopService {

    private static final Logger log = LoggerFactory.getLogger(GroupSendSopServiceImpl.class);

    @Autowired
    private MessageGroupSopMapper sopMapper;
    /**
     * Owns the child group-send tasks: creating, updating, deleting, status changes and lookups by
     * foreign key all go through it rather than through the mappers here.
     */
    @Autowired
    private GroupSendService groupSendService;
    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;
    @Autowired
    private MessageGroupSendDetailMapper groupSendDetailMapper;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private GroupSendFillService fillService;
    /**
     * Resolves a not-yet-started task's current audience into pair strings, which the list view
     * compares with pairs built from existing send details.
     */
    @Autowired
    private MultiSelectService multiSelectService;

    /**
     * Creates the SOP when no sopNum is given; otherwise updates an editable SOP and first deletes
     * the child tasks listed in delTaskNums. The transaction rolls back on any exception, checked
     * ones included, so a failure in any step undoes the SOP writes made here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addOrMod(SopAddOrModReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("addOrMod with req={},operatorId={}", req, currentUserInfo.getId());
        // 参数校验
        req.validate();
        // Used only for the create and update times of a new SOP; later updates take a fresh Date.
        Date now = new Date();
        // 1. 保存或修改
        MessageGroupSop sop;
        if (StringUtils.isBlank(req.getSopNum())) {
            sop = buildSop(req, currentUserInfo, now);
            sopMapper.insertSelective(sop);
        } else {
            // A null or logically deleted result is rejected by the check below, as is an SOP
            // whose send status is already sent.
            sop = sopMapper.queryByNum(req.getSopNum());
            // 检查sop是否可以编辑
            checkSopTaskStatusEditAvailable(sop);
            // WriteMapNullValue keeps null fields in the stored JSON so sopDetail gets every key
            // back; the final write below replaces this text with a version that holds newly
            // assigned task numbers.
            sop.setParamsJson(JSON.toJSONString(req, SerializerFeature.WriteMapNullValue));
            sop.setTitle(req.getSopTitle());
            sop.setUpdateTime(new Date());
            sop.setUpdateBy(currentUserInfo.getId());
            sopMapper.updateByPrimaryKeySelective(sop);
            // 判断要删除的任务
            if (CollectionUtils.isNotEmpty(req.getDelTaskNums())) {
                // Routed through delete() with only the listed children, so the same editability
                // check and per-task failure handling apply; if no linked task remains, delete()
                // also marks the SOP deleted.
                EditSopReqDto editSopReqDto = new EditSopReqDto();
                editSopReqDto.setSopNum(sop.getNum());
                editSopReqDto.setChildrenIds(req.getDelTaskNums());
                delete(editSopReqDto);
            }
        }
        // 2. 创建群发任务
        Set<String> taskNums = Sets.newHashSet();
        for (SopDateGroup child : req.getChildren()) {
            for (SopContentAndTimeDto contentAndTimeDto : child.getTaskList()) {
                // taskNum为空表示新增，否则为已有的子任务
                if (StringUtils.isNotBlank(contentAndTimeDto.getTaskNum())) {
                    taskNums.add(contentAndTimeDto.getTaskNum());
                }
            }
        }
        // Keyed by task number; a duplicate number among the returned rows would make toMap throw
        // IllegalStateException.
        Map<String, MessageGroupSendTask> taskNum2Task= groupSendTaskMapper.queryByTaskNums(taskNums)
                .stream().collect(Collectors.toMap(MessageGroupSendTask::getNum, a -> a));
        for (SopDateGroup child : req.getChildren()) {
            for (SopContentAndTimeDto item : child.getTaskList()) {
                // 已经发送完成的群发任务不再处理
                MessageGroupSendTask taskItem = taskNum2Task.get(item.getTaskNum());
                // Fully sent tasks are skipped and keep their stored number. Example: items T1
                // (sent), T2 (pending) and one with no number: T1 is left alone, T2 is updated and
                // the third is created.
                if (taskItem == null || !taskItem.getSendStatus().equals(SendStatus.ALREADY_SEND.getValue())) {
                    // Each child inherits the SOP's audience, query type and title, and gets its
                    // own timing and content.
                    AddOrModReq addOrModReq = buildGroupSendAddOrModReq(req, sop, item);
                    try {
                        AddOrModResp addOrModResp = groupSendService.addOrModGroupSend(addOrModReq);
                        if (addOrModResp != null) {
                            // 将群发任务taskNum写入到sop中
                            item.setTaskNum(addOrModResp.getTaskNum());
                        }
                    } catch (Exception e) {
                        // Logged and rethrown so the transaction still rolls back instead of
                        // saving a partial set of children.
                        log.error("群发失败", e);
                        throw e;
                    }
                }
            }
        }
        // 3. 保存参数并且更新
        int sendCount = groupSendService.queryEntityByFkTasks(sop.getId(), GroupSendFkType.SOP)
                .stream().findFirst().get().getSendCount();
        // The SOP's send count below comes from the first child task returned for this SOP, not
        // from a sum over all children.
        sop.setUpdateBy(currentUserInfo.getId());
        sop.setUpdateTime(new Date());
        // 重新写入参数，其中包含新生成的taskNum
        sop.setParamsJson(JSON.toJSONString(req, SerializerFeature.WriteMapNullValue));
        sop.setSendCount((long) sendCount);
        // This second write stores task numbers just assigned, so a later edit sends the same
        // numbers back and updates those tasks rather than creating duplicates.
        sopMapper.updateByPrimaryKeySelective(sop);
    }

    /**
     * Builds a new SOP row in NORMAL task status and TO_BE_SEND send status, with a fresh number
     * from IdGen and the operator as both creator and updater. Only CHAT_ROOM queries get receive
     * type CHATROOM; every other query type, QR code included, is stored as CONTACT.
     */
    private MessageGroupSop buildSop(SopAddOrModReq req, CurrentUserInfo currentUserInfo, Date now) {
        String num = idGen.getNum();
        MessageGroupSop sop = new MessageGroupSop();
        sop.setParamsJson(JSON.toJSONString(req, SerializerFeature.WriteMapNullValue));
        sop.setTitle(req.getSopTitle());
        sop.setTaskStatus(TaskStatus.NORMAL.getValue());
        sop.setBizId(currentUserInfo.getBizId());
        sop.setCorpId(currentUserInfo.getCorpId());
        sop.setSendStatus(SendStatus.TO_BE_SEND.getValue());
        sop.setNum(num);
        sop.setRequestId("");
        sop.setCreateBy(currentUserInfo.getId());
        sop.setCreateTime(now);
        sop.setUpdateBy(currentUserInfo.getId());
        sop.setUpdateTime(now);
        // Zero marks a live row; checkSopTaskExist treats 1 as deleted.
        sop.setIsDeleted(0);
        if (req.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
            sop.setReceiveType(ReceiveType.CHATROOM.getType());
        } else {
            sop.setReceiveType(ReceiveType.CONTACT.getType());
        }
        return sop;
    }

    /**
     * Maps one scheduled item to a group-send request: timing, reminders and content come from the
     * item, while audience, query type and task name come from the whole SOP, so every child
     * targets the same recipients. A null taskNum means a new task. The SOP id as fkTaskId with
     * type SOP is what foreign-key lookups rely on, so the SOP row is written before this is
     * called.
     */
    private AddOrModReq buildGroupSendAddOrModReq(SopAddOrModReq req, MessageGroupSop sop, SopContentAndTimeDto item) {
        AddOrModReq addOrModReq = new AddOrModReq();
        addOrModReq.setTaskNum(item.getTaskNum());
        addOrModReq.setRemindDates(item.getRemindDates());
        addOrModReq.setRemind(item.getRemind());
        addOrModReq.setRemindType(item.getRemindType());
        addOrModReq.setSendTime(item.getSendTime());
        addOrModReq.setDeadlineTime(item.getDeadlineTime());
        addOrModReq.setFkType(GroupSendFkType.SOP.getType());
        addOrModReq.setFkTaskId(sop.getId());
        addOrModReq.setGroupsendQrCodeContact(req.getGroupsendQrCodeContact());
        addOrModReq.setGroupsendContact(req.getGroupsendContact());
        addOrModReq.setGroupsendChatRoom(req.getGroupsendChatRoom());
        addOrModReq.setQueryType(req.getQueryType());
        addOrModReq.setContentList(item.getContentList());
        addOrModReq.setTaskName(req.getSopTitle());
        addOrModReq.setSource(GroupSendSource.SOP_SERVICE.getType());
        // Every child task is created as a sidebar task with source SOP_SERVICE.
        addOrModReq.setTaskType(GroupSendTaskType.SIDEBAR.getValue());
        return addOrModReq;
    }

    /**
     * Treats both a null row and isDeleted equal to 1 as nonexistent and raises a business error.
     */
    private void checkSopTaskExist(MessageGroupSop sop) {
        if (Objects.isNull(sop) || sop.getIsDeleted().equals(1)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "sop不存在");
        }
    }

    /**
     * Adds to the existence check a ban on SOPs whose send status is ALREADY_SEND; add/modify,
     * delete and status edits all call it before changing anything.
     */
    private void checkSopTaskStatusEditAvailable(MessageGroupSop sop) {
        checkSopTaskExist(sop);
        if (sop.getSendStatus().equals(SendStatus.ALREADY_SEND.getValue())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务已结束不可修改");
        }
    }

    /**
     * Deletes the listed child tasks, or every child linked to the SOP when none are listed, and
     * logically deletes the SOP once no linked child remains. A child that deleteTask rejects with
     * BusinessException is logged and skipped, so one started or finished child does not block the
     * rest; any other exception aborts and rolls back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(EditSopReqDto req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("deletetask with req={},operatorId={}", req, currentUserInfo.getId());

        req.validate();
        MessageGroupSop sop  = sopMapper.queryByNum(req.getSopNum());

        // 检查sop是否可以编辑
        checkSopTaskStatusEditAvailable(sop);
        // 1. 删除sop的群发子任务
        List<String> taskNums;
        if (CollectionUtils.isNotEmpty(req.getChildrenIds())) {
            // Copied into a fresh list because removeAll below modifies it.
            taskNums = Lists.newArrayList(req.getChildrenIds());
        } else {
            taskNums = groupSendService.queryFkTasks(sop.getId(), GroupSendFkType.SOP);
        }
        // 1.1 无法删除的任务，比如已开始发或者已经结束
        List<String> failedTaskNum = Lists.newArrayList();
        for (String num : taskNums) {
            try {
                IdReq idReq = new IdReq();
                idReq.setTaskNum(num);
                groupSendService.deleteTask(idReq);
            } catch (BusinessException e) {
                log.info("子任务不可删除，subTaskNum={}", num);
                failedTaskNum.add(num);
            }
        }
        // Leaves only the numbers that were deleted, which feed the success log.
        taskNums.removeAll(failedTaskNum);
        // Re-queried after the deletions. Example: children A, B and C where C has started: A and
        // B go, C fails, and if the query still returns C the SOP stays live.
        List<MessageGroupSendTask> groupSendTaskList = groupSendTaskMapper.queryEntityByFkIdAndType(sop.getId(),
                GroupSendFkType.SOP.getType());
        //1.3 当sop下的群发子任务已经全部删除，则把sop逻辑删掉
        if(CollectionUtils.isEmpty(groupSendTaskList)) {
            sop.setIsDeleted(1);
            sop.setUpdateBy(currentUserInfo.getId());
            sop.setUpdateTime(new Date());
            sopMapper.updateByPrimaryKeySelective(sop);
        }
        log.info("deletetask success sopNum={},subTaskNums={}", sop.getNum(), taskNums);
    }

    /**
     * Sets the child tasks of the SOP to the requested task status. It returns at once when the
     * SOP already has that status and fails when no child task is linked; only children whose
     * status differs are sent to editTaskStatus.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editIsDisable(EditSopReqDto req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("editIsDisable with req={},operatorId={}", req, currentUserInfo.getId());

        req.validateStatus();
        MessageGroupSop sop  = sopMapper.queryByNum(req.getSopNum());
        // 检查sop是否可以编辑
        checkSopTaskStatusEditAvailable(sop);
        if (req.getTaskStatus().equals(sop.getTaskStatus())) {
            return;
        }
        // 设置sop的状态
        // 1. 获取sop下所有的群发任务
        List<MessageGroupSendTask> tasks = groupSendService.queryEntityByFkTasks(sop.getId(), GroupSendFkType.SOP);
        if (CollectionUtils.isEmpty(tasks)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "sop任务未关联任何群发子任务");
        }
        // 2. 修改子任务的状态
        List<String> taskNums = tasks.stream()
                .filter(a -> !a.getTaskStatus().equals(req.getTaskStatus()))
                .map(MessageGroupSendTask::getNum)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(taskNums)) {
            for (String taskNum : taskNums) {
                EditTaskStatusReq editTaskStatusReq = new EditTaskStatusReq();
                editTaskStatusReq.setTaskNum(taskNum);
                editTaskStatusReq.setTaskStatus(req.getTaskStatus());
                editTaskStatusReq.setFkTaskId(sop.getId());
                editTaskStatusReq.setFkType(GroupSendFkType.SOP.getType());
                // A BusinessException never stops the loop or the transaction here: the two
                // already-in-target-state messages are dropped silently and any other is only
                // logged. Other exception types propagate and roll back.
                try {
                    groupSendService.editTaskStatus(editTaskStatusReq);
                } catch (BusinessException e) {
                    // 任务已处于目标状态时忽略
                    if (!e.getMessage().equals("任务已禁用") &&
                            !e.getMessage().equals("任务已启用")) {
                        log.error("编辑群发失败", e);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the edit form from the stored params JSON, adds the SOP number and send count, then
     * overlays each item's live send and task status from its child task. Unlike editing, it
     * accepts SOPs that are already sent and rejects only missing or deleted ones. A blank sopNum
     * fails the Guava precondition with IllegalArgumentException.
     */
    @Override
    public SopAddOrModReq sopDetail(String sopNum) {
        log.info("sopDetail with sopNum={}", sopNum);
        Preconditions.checkArgument(StringUtils.isNotBlank(sopNum), "sopNum不能为空");
        MessageGroupSop sop = sopMapper.queryByNum(sopNum);
        checkSopTaskExist(sop);
        Long bizId = sop.getBizId();
        String corpId = sop.getCorpId();
        SopAddOrModReq sopAddOrModReq = JSON.parseObject(sop.getParamsJson(), SopAddOrModReq.class);
        sopAddOrModReq.setSopNum(sopNum);
        sopAddOrModReq.setSendCount(sop.getSendCount());
        Map<Date, SopContentAndTimeDto> sendTime2Dto = Maps.newHashMap();
        for (SopDateGroup child : sopAddOrModReq.getChildren()) {
            for (SopContentAndTimeDto sopContentAndTimeDto : child.getTaskList()) {
                sendTime2Dto.put(sopContentAndTimeDto.getSendTime(), sopContentAndTimeDto);
            }
        }
        // 用群发子任务的状态回填，找不到子任务时按待发送、正常处理
        List<MessageGroupSendTask> tasks = groupSendTaskMapper.queryEntityByFkIdAndType(sop.getId(), GroupSendFkType.SOP.getType());
        // A duplicate task number among linked tasks would make toMap throw IllegalStateException.
        Map<String, MessageGroupSendTask> taskNum2Task = tasks.stream().collect(Collectors.toMap(MessageGroupSendTask::getNum, a -> a));
        for (SopDateGroup child : sopAddOrModReq.getChildren()) {
            for (SopContentAndTimeDto sopContentAndTimeDto : child.getTaskList()) {
                MessageGroupSendTask task = taskNum2Task.get(sopContentAndTimeDto.getTaskNum());
                if (task != null) {
                    sopContentAndTimeDto.setSendStatus(task.getSendStatus());
                    sopContentAndTimeDto.setTaskStatus(task.getTaskStatus());
                } else {
                    sopContentAndTimeDto.setSendStatus(SendStatus.TO_BE_SEND.getValue());
                    sopContentAndTimeDto.setTaskStatus(TaskStatus.NORMAL.getValue());
                }
            }
        }
        // 补全详细信息: groupsendContact/groupsendChatRoom/groupsendQrCodeContact
        switch (QueryType.getByType(sopAddOrModReq.getQueryType())) {
            // Only the audience field matching the query type is expanded by the fill service; the
            // other two are returned as stored, and an unmatched type leaves all three as stored.
            case CONTACT:
                sopAddOrModReq.setGroupsendContact(fillService.fillContact(bizId, corpId, sopAddOrModReq.getGroupsendContact()));
                break;
            case CHAT_ROOM:
                sopAddOrModReq.setGroupsendChatRoom(fillService.fillChatroom(corpId, sopAddOrModReq.getGroupsendChatRoom()));
                break;
            case QRCODE:
                sopAddOrModReq.setGroupsendQrCodeContact(fillService.fillQrCode(bizId, corpId, sopAddOrModReq.getGroupsendQrCodeContact()));
                break;
            default:
                break;
        }
        return sopAddOrModReq;
    }

    /**
     * Lists the SOPs the caller may see: the request is narrowed to the caller's corp and to the
     * user ids the caller manages before the count and page queries. Zero matches return an empty
     * list at once, leaving pageDto untouched.
     */
    @Override
    public List<SopListRespDto> sopList(SopListReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("sopList with req={},operatorId={}", req, currentUserInfo.getId());
        req.setManageUserIds(userRoleCommonService.getManageUserIds());
        req.setCorpId(currentUserInfo.getCorpId());

        int count = sopMapper.queryCountByParam(req);
        if (count == 0) {
            return Lists.newArrayList();
        }
        List<MessageGroupSop> list = sopMapper.queryByParam(req);
        // When present, pageDto receives the total match count and the size of this page.
        if (req.getPageDto() != null) {
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(list.size());
        }
        // Updater ids are resolved to wework users in one batch so names can be shown per row.
        Set<Long> updateIds = list.stream().map(MessageGroupSop::getUpdateBy).collect(Collectors.toSet());
        Map<Long, WeworkUserInfo> userId2EntityMap = weworkUserService.queryWeworkUserByUserIds(currentUserInfo.getCorpId(), updateIds);

        // 获取sop下的群发子任务
        Set<Long> sopIds = list.stream().map(MessageGroupSop::getId).collect(Collectors.toSet());
        // One query for the child tasks of every SOP on the page, grouped by the SOP id stored in
        // fkTaskId.
        List<MessageGroupSendTask> tasks = groupSendTaskMapper.queryEntityByFkIdsAndType(sopIds, GroupSendFkType.SOP.getType());
        Map<Long, List<MessageGroupSendTask>> sopId2Task = tasks.stream()
                .collect(Collectors.groupingBy(MessageGroupSendTask::getFkTaskId));

        // 获取未开始任务的发送明细
        List<MessageGroupSendDetail> notStartDetails = groupSendDetailMapper.queryNotStartTaskDetailsByFk(sopIds, GroupSendFkType.SOP.getType());
        // For each not-started task id, the existing send details as sendWeworkNum##receiveId
        // strings; repeated pairs collapse in the set.
        Map<Long, Set<String>> taskId2SendPair = notStartDetails.stream()
                .collect(Collectors.groupingBy(MessageGroupSendDetail::getTaskId,
                        Collectors.mapping(a -> StringUtils.join(new String[]{a.getSendWeworkNum(), a.getReceiveId()}, "##"), Collectors.toSet())));
        // 加上未开始发送的群发，获取完成情况
        Map<Long, SopGroupSendProcessDto> taskId2Dto = Maps.newHashMap();
        Map<Long, MsgGroupSendTaskProcessRespDto> sopId2ProcessDto = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(sopIds)) {
            // taskId2Dto is keyed by the id each row returns and is read below with the SOP id,
            // giving task-level counts per SOP.
            List<Id2StatusCount2Dto> id2StatusCounts = groupSendTaskMapper.queryStatusByTaskIds(sopIds, GroupSendFkType.SOP.getType());
            taskId2Dto = id2StatusCounts.stream().collect(Collectors.toMap(
                    Id2StatusCount2Dto::getId,
                    SopGroupSendProcessDto::buildFromId2StatusCount));
            // Detail-based counts per SOP, converted into progress objects that the loop below
            // extends with recipients who have no detail yet.
            List<Id2StatusCount> id2StatusCounts1 = groupSendDetailMapper.queryStatusBySopIds(sopIds);
            sopId2ProcessDto = id2StatusCounts1.stream().collect(Collectors.toMap(
                    Id2StatusCount::getId,
                    MsgGroupSendTaskProcessRespDto::buildFromId2StatusCount));
            for (Long sopId : sopIds) {
                List<MessageGroupSendTask> taskList = sopId2Task.get(sopId);
                // An SOP with no detail counts starts from an empty progress object.
                MsgGroupSendTaskProcessRespDto processRespDto = sopId2ProcessDto.getOrDefault(sopId, new MsgGroupSendTaskProcessRespDto());
                if (processRespDto != null) {
                    // 待发送的具体人数
                    int tobeSendCount = 0;
                    for (MessageGroupSendTask task : taskList) {
                        // 未开始发送的任务，按筛选结果统计尚未生成明细的发送对象
                        if (task.getSendStatus() < SendStatus.SENDING.getValue()) {
                            Set<String> sendPair = multiSelectService.queryMultiSelectSendPair(task);
                            Set<String> oldSendPair = taskId2SendPair.getOrDefault(task.getId(), Sets.newHashSet());
                            // Union then subtract of the existing pairs leaves the selected pairs
                            // that have no detail yet. Example: selected {a##1, a##2, b##3},
                            // existing {a##1, c##4}: the union holds four pairs, removing the
                            // existing two leaves {a##2, b##3}, so 2 is added.
                            Collection<String> unionSet = CollectionUtils.union(sendPair, oldSendPair);
                            // 除去已生成明细的
                            Collection<String> notCreateSet = CollectionUtils.subtract(unionSet, oldSendPair);
                            tobeSendCount += notCreateSet.size();
                        }
                    }
                    // 更新待发送数量
                    processRespDto.setTobeSendTaskNum(processRespDto.getTobeSendTaskNum() + tobeSendCount);
                    // 重新计算全部任务和完成数量
                    processRespDto.calAllTaskNumAndComplateTaskNum();
                    sopId2ProcessDto.put(sopId, processRespDto);
                    // 如果processRespDto为空，则表示群发还未开始发，那么给与会发的数量给他
                } else {
                    int totalCount = 0;
                    for (MessageGroupSendTask task : taskList) {
                        totalCount += task.getSendCount();
                    }
                    processRespDto = new MsgGroupSendTaskProcessRespDto();
                    processRespDto.setExpireTaskNum(0);
                    processRespDto.setTobeSendTaskNum(totalCount);
                    processRespDto.setAlreadySendTaskNum(0);
                    processRespDto.setAllTaskNum(totalCount);
                    processRespDto.calAllTaskNumAndComplateTaskNum();
                    sopId2ProcessDto.put(sopId, processRespDto);
                }
            }
        }

        List<SopListRespDto> result = Lists.newArrayList();
        // Rows keep the page's order; queryType comes from the stored params JSON rather than from
        // a column of the SOP row.
        for (MessageGroupSop sop : list) {
            SopListRespDto item = new SopListRespDto();
            SopAddOrModReq sopAddOrModReq = JSON.parseObject(sop.getParamsJson(), SopAddOrModReq.class);
            item.setSopNum(sop.getNum());
            item.setTitle(sop.getTitle());
            item.setQueryType(sopAddOrModReq.getQueryType());
            item.setUpdateTime(sop.getUpdateTime());
            item.setSendStatus(sop.getSendStatus());
            item.setTaskStatus(sop.getTaskStatus());
            // 群发过程
            item.setProcessDto(sopId2ProcessDto.get(sop.getId()));
            item.setProcess(taskId2Dto.get(sop.getId()));
            // 更新人
            WeworkUserInfo weworkUserInfo = userId2EntityMap.getOrDefault(sop.getUpdateBy(), new WeworkUserInfo());
            item.setUpdateUserName(weworkUserInfo != null ? weworkUserInfo.getNameFirst() : "");
            result.add(item);
        }
        return result;
    }

}
