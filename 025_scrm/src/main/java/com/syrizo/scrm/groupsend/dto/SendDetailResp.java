package com.syrizo.scrm.groupsend.dto;

import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;

import java.util.List;

import lombok.Data;

/**
 * 成员在一个群发任务中要发的对象与消息，以及发送进度
 */
@Data
public class SendDetailResp {
    /**
     * The targets the member is to send to in this task, with their messages.
     */
    private List<SendTargetDto> list;

    private MsgGroupSendTaskProcessRespDto process;
}
