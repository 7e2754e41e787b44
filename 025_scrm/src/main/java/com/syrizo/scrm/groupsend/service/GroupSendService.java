/*
 * Declares the main group-send API: creating, editing, stopping and deleting tasks, listing tasks
 * and their per-recipient details, marking and reminding members, building statistics and
 * exporting status. Request DTOs come in and response DTOs go out, while several methods work
 * directly on MessageGroupSendTask entities for internal callers. Tasks are found by request id,
 * by Long ids, by task number strings, or by an fk id paired with a GroupSendFkType.
 */
package com.syrizo.scrm.groupsend.service;

import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.groupsend.dto.SendDetailResp;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.EditTaskStatusReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendDetailStatusReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendMarkReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendTaskListReq;
import com.syrizo.scrm.groupsend.dto.request.IdReq;
import com.syrizo.scrm.groupsend.dto.request.OwnerSendListReqDto;
import com.syrizo.scrm.groupsend.dto.request.ReceiveListReqDto;
import com.syrizo.scrm.groupsend.dto.request.RemindWeworkUserReq;
import com.syrizo.scrm.groupsend.dto.request.SendDetailListReq;
import com.syrizo.scrm.groupsend.dto.request.SendListReq;
import com.syrizo.scrm.groupsend.dto.request.TaskStatisticReq;
import com.syrizo.scrm.groupsend.dto.request.WeworkUserSendDetailReq;
import com.syrizo.scrm.groupsend.dto.response.AddOrModResp;
import com.syrizo.scrm.groupsend.dto.response.ChatroomGroupSendStatisticRespDto;
import com.syrizo.scrm.groupsend.dto.response.GroupSendDetailStatusRespDto;
import com.syrizo.scrm.groupsend.dto.response.GroupSendMarkResp;
import com.syrizo.scrm.groupsend.dto.response.GroupSendTargetResp;
import com.syrizo.scrm.groupsend.dto.response.GroupSendTaskListRespDto;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import com.syrizo.scrm.groupsend.dto.response.OwnerSendListRespDto;
import com.syrizo.scrm.groupsend.dto.response.ReceiveListRespDto;
import com.syrizo.scrm.groupsend.dto.response.SendListResp;
import com.syrizo.scrm.groupsend.dto.response.TaskStatisticResp;
import com.syrizo.scrm.groupsend.dto.response.WeworkUserSendDetailResp;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Implementations serve both request-driven calls and internal ones, such as the fix and refresh
 * methods, which take no request DTO.
 */
public interface GroupSendService {

    /**
     * 新增或者修改群发
     *
     * @param addOrModReq addOrModReq
     * @return AddOrModResp
     */
    AddOrModResp addOrModGroupSend(AddOrModReq addOrModReq);

    /**
     * 刪除群發
     * @param req req
     */
    void deleteTask(IdReq req);

    /**
     * 编辑任务状态
     */
    AddOrModResp editTaskStatus(EditTaskStatusReq editTaskStatusReq);

    /**
     * 群发任务列表
     */
    List<GroupSendTaskListRespDto> taskList(GroupSendTaskListReq groupSendTaskListReq);

    /**
     * 群发任务状态聚合信息
     */
    List<GroupSendDetailStatusRespDto> taskStatus(GroupSendDetailStatusReq groupSendDetailStatusReq);

    /**
     * 群发任务参数信息
     */
    AddOrModReq taskParamDetail(IdReq req);

    /**
     * 群发任务发送目标信息
     */
    GroupSendTargetResp sendTarget(IdReq idReq);

    /**
     * 成员发送动作-批量标记
     */
    GroupSendMarkResp markSend(GroupSendMarkReq groupSendMarkReq);

    /**
     * 更新任务状态
     *
     * @param ids id
     */
    void updateTaskStatus(Collection<Long> ids);

    /**
     * 群发明细列表
     */
    List<SendListResp> sendList(SendListReq sendDetailListReq);

    /**
     * 替换裂变
     *
     * @param replaceFissionSet replaceFissionSet
     * @param weworkUserMap     weworkUserMap
     * @param config            config
     * @param groupSendDetail   groupSendDetail
     * @param messageContent    messageContent
     * @return String
     */
    String replaceFriendFissionPlaceHolder(Map<String, UserContactInfo> replaceFissionSet, Map<Integer, Integer> weworkUserMap,
                                           Map<Integer, Integer> config, MessageGroupSendDetail groupSendDetail,
                                           String messageContent);

    /**
     * 群发明细
     */
    SendDetailResp sendDetailList(SendDetailListReq sendDetailListReq);

    /**
     * Returns strings rather than entities for the given fk id and fkType; queryEntityByFkTasks
     * takes the same pair and returns MessageGroupSendTask rows.
     */
    List<String> queryFkTasks(Long fkId, GroupSendFkType fkType);

    /**
     * 通过fk查询群发
     */
    List<MessageGroupSendTask> queryEntityByFkTasks(Long fkId, GroupSendFkType fkType);

    /**
     * Takes no arguments and returns nothing, so it works only on data it loads itself, and its
     * effects show only in stored state.
     */
    void fixNotFinishedTaskData();

    /**
     * Like fixNotFinishedTaskData, it has no inputs or result, so callers can only observe it
     * through stored data.
     */
    void fixQYApiGroupSendWework();

    /**
     * Looks tasks up by task number strings rather than by the Long ids that updateTaskStatus
     * takes.
     */
    List<MessageGroupSendTask> queryEntityByTaskNum(List<String> taskNums);

    /**
     * Turns already loaded task entities into progress DTOs in a map with String keys, so callers
     * fetch each task's progress by key rather than by list position.
     */
    Map<String, MsgGroupSendTaskProcessRespDto> buildTaskProcessDto(List<MessageGroupSendTask> groupSendTasks);

    /**
     * Writes the export straight into the servlet response instead of returning data, and passes
     * an IOException from that write on to the caller.
     */
    void statusExport(GroupSendDetailStatusReq groupSendDetailStatusReq, HttpServletResponse response) throws IOException;

    /**
     * Driven by a department change message rather than a request DTO, so it runs when that
     * message is handled.
     */
    void refreshGroupSendByNodeIds(DepartmentModMsg mqMsgDto);

    /**
     * Scoped by a corp id string, not by a task or request object.
     */
    ChatroomGroupSendStatisticRespDto chatroomGroupSendStatistic(String corpId);

    /**
     * 停止发送
     * @param idReq 接口参数
     */
    void stopSend(IdReq idReq);

    /**
     * 提醒员工接收
     * @param remindWeworkUserReq 接口请求参数
     */
    void remindWeworkUser(RemindWeworkUserReq remindWeworkUserReq);

    /**
     * 接口返回任务统计信息
     * @param taskStatisticReq 任务统计请求类
     * @return 任务统计
     */
    TaskStatisticResp taskStatistic(TaskStatisticReq taskStatisticReq);

    /**
     * 接口返回成员列表
     * @param receiveListReqDto 成员列表请求类
     * @return 成员列表
     */
    List<ReceiveListRespDto> receiveList(ReceiveListReqDto receiveListReqDto);

    /**
     * 单个成员工作情况列表
     * @param weworkUserSendDetailReq 成员工作情况请求类
     * @return 成员工作情况
     */
    List<WeworkUserSendDetailResp> taskWeworkUserSendDetail(WeworkUserSendDetailReq weworkUserSendDetailReq);

    /**
     * Returns a plain List with no page wrapper, like the other list methods here.
     */
    List<OwnerSendListRespDto> ownerSendList(OwnerSendListReqDto ownerSendListReqDto);
}
