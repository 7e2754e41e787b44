/*
 * Declares the writes on the per-recipient detail records of a group-send task. Each write is
 * keyed by a task id, a loaded task entity, detail ids or message DTOs, and the task-keyed calls
 * also take the acting user.
 */
package com.syrizo.scrm.groupsend.service;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.groupsend.dto.GroupSendMsgDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendMarkReq;

import java.util.List;

public interface GroupSendDetailService {


    /**
     * Takes the outward AddOrModReq form together with the task entity the caller has already
     * loaded.
     */
    void updateDetail(AddOrModReq taskParam, MessageGroupSendTask groupSend, CurrentUserInfo userInfo);

    void deleteDetails(Long taskId, CurrentUserInfo userInfo);


    void deleteDetail(GroupSendMarkReq groupSendMarkReq);

    /**
     * Does the same job as updateDetail, but from the AddOrModInnerGroupSendReq form of the
     * request.
     */
    void updateDetail2(AddOrModInnerGroupSendReq req, MessageGroupSendTask task, CurrentUserInfo userInfo);

    /**
     * Marks only the listed detail ids of the given task as complete; type is passed through to
     * the implementation.
     */
    void updateSendCompleteByIds(MessageGroupSendTask groupSendTask,List<Long> detailIds, Integer type);

    /**
     * Takes a list, so one call can set status and completion time on many details.
     */
    void updateStatusAndCompleteTimeWithMsgId(List<GroupSendMsgDto> sendDetailDtos);

}
