/*
 * Declares the task-level writes of group sending: updating parent tasks from outward or inner
 * requests, enabling and disabling by task number, starting and expiring tasks, and generating
 * detail rows. Each update takes the task entity the caller has already loaded, along with the
 * request, and most also take the acting user id.
 */
package com.syrizo.scrm.groupsend.service;

import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.UpdateGroupSendReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendWrapResp;

import java.util.List;

public interface  GroupSendTaskService {

    /**
     * 更新不需要拉取参数处理的群发消息
     * @param updateGroupSendReq
     */
    void updateWithOutParam(UpdateGroupSendReq updateGroupSendReq);

    /**
     * 更新父群发任务
     * @param addOrModReq
     * @param groupSend
     * @param userId
     */
    void updateGroupSend(AddOrModReq addOrModReq, MessageGroupSendTask groupSend, Long userId);

    /**
     * disableTask and enableTask find the task by its task number string, not by id, and take the
     * acting user id.
     */
    void disableTask(String taskNum, Long userId);

    /**
     * Takes the same task number and user id as disableTask.
     */
    void enableTask(String taskNum, Long userId);

    /**
     * 任务执行
     */
    void taskStart();


    /**
     * 任务过期，更新为不可发送
     */
    void taskExpire();

    /**
     * Takes a list, so several tasks' send status is updated in one call.
     */
    void updateSendStatusSop(List<Long> taskIds);

    /**
     * Overloaded: this AddOrModReq form returns a GroupSendWrapResp, while the
     * AddOrModInnerGroupSendReq form returns nothing.
     */
    GroupSendWrapResp generateGroupSendDetailAndUpdate(MessageGroupSendTask task, AddOrModReq addOrModReq);

    void generateGroupSendDetailAndUpdate(MessageGroupSendTask groupSendTask, AddOrModInnerGroupSendReq request);

    /**
     * 更新群发任务
     * @param selectGroupSendTask
     * @param weworkUserIds
     * @param sendStatusWaiting
     */
    void updateGroupSendTask(MessageGroupSendTask selectGroupSendTask, Integer weworkUserIds, Integer sendStatusWaiting);

    /**
     * 责任方拉取
     * @param request
     * @param task
     * @param userId
     */
    void updateGroupSend2(AddOrModInnerGroupSendReq request, MessageGroupSendTask task, Long userId);
}
