package com.syrizo.scrm.groupsend.dto;

import cn.mirevo.link.common_dto.dto.BaseRequest;
import cn.mirevo.link.service.push.request.BaseSendReq;

import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 会员号要发出的一条消息：内容与发送的企微号、接收对象、所属群发任务与明细
 */
@Data
@NoArgsConstructor
public class SendMessageDto {
    /** 消息内容 */
    private UniformMsgDto message;

    /** JsMsgType */
    private String msgType;

    /** 文本内容（群公告时为公告） */
    private String content;

    private Long taskId;

    private Long detailId;

    /** 发送的企微号（数字 id） */
    private String weworkId;

    private Long bizId;

    private String corpId;

    /** 接收对象（客户或群的数字 id） */
    private String targetId;

    /** ReceiveType */
    private Integer targetType;

    private Date deadline;

    /**
     * msgType and content are copied from message here, so a later setMessage leaves them
     * unchanged. message must not be null.
     */
    public SendMessageDto(UniformMsgDto message, Long taskId, Long detailId, String weworkId, Long bizId, String corpId,
                          String targetId, Integer targetType, Date deadline) {
        this.message = message;
        this.msgType = message.getMsgType();
        this.content = message.getContent();
        this.taskId = taskId;
        this.detailId = detailId;
        this.weworkId = weworkId;
        this.bizId = bizId;
        this.corpId = corpId;
        this.targetId = targetId;
        this.targetType = targetType;
        this.deadline = deadline;
    }

    /**
     * 转成推给手机端的一条发送请求；群公告等不是发送消息的内容得 null
     */
    public BaseSendReq convert2BaseSendReq() {
        // Uses this object's msgType field, not message's own type, so changing the field changes
        // the request built.
        BaseRequest request = message.convert2BaseRequest(msgType, targetType, targetId);
        return request instanceof BaseSendReq ? (BaseSendReq) request : null;
    }
}
