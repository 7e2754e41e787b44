/*
 * Declares wrapper operations that create or update group sends and return a GroupSendWrapResp,
 * plus one that saves an inner group send and returns the task entity.
 */
package com.syrizo.scrm.groupsend.service;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.UpdateGroupSendReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendWrapResp;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public interface GroupSendWrapService {

    /**
     * 新增或者修改群发
     */
    GroupSendWrapResp addOrModGroupSend(AddOrModReq addOrModReq);


    /**
     * Besides its int result, it writes output through the caller's remindDetailReqDtos list and
     * the taskNum AtomicReference, so callers read those after the call.
     */
    int buildRemindDetailReqDtos(AddOrModReq addOrModReq, CurrentUserInfo currentUserInfo, List<RemindDetailReqDto> remindDetailReqDtos, AtomicReference<String> taskNum);

    GroupSendWrapResp updateWithOutParam(UpdateGroupSendReq updateGroupSendReq);

    /**
     * Takes a task and a Date and returns the same wrapper type as addOrModGroupSend.
     */
    GroupSendWrapResp warpGenerateDetail(MessageGroupSendTask detailTask, Date date);

    /**
     * Unlike the other write methods here, it returns the MessageGroupSendTask entity instead of a
     * wrapper.
     */
    MessageGroupSendTask addOrModInnerGroupSend(AddOrModInnerGroupSendReq addOrModInnerGroupSendReq);
}
