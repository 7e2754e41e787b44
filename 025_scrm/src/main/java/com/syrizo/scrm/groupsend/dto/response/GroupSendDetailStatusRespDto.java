/*
 * Response data for one group-send task row, giving sender, receiver, status, send times, failure
 * remark and content. Lombok @Data generates accessors, equals, hashCode and toString, and the
 * class is Serializable.
 */
package com.syrizo.scrm.groupsend.dto.response;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 *  群发任务的详情
 * </p>
 *
 */
@Data
public class GroupSendDetailStatusRespDto implements Serializable {

    /**
     * 任务id
     */
    Long id;
    /**
     * 发送员工
     */
    String sendWeworkNickName;
    /**
     * 接收人名称
     * 群聊/联系人名称
     */
    String receiveName;

    /**
     * 接收人头像
     */
    String receiveAvatar;

    /**
     * 状态
     */
    Integer statusValue;

    /**
     * Status as text, kept beside the numeric status value.
     */
    private String statusStr;

    /**
     * 开始发送时间
     */
    Date sendTime;
    /**
     * 截止发送时间
     */
    Date deadlineTime;

    /**
     * 发送完成时间
     */
    Date sendCompleteTime;

    /**
     * 失败原因
     */
    String remark;

    Integer targetType;

    String corpName;

    String content;

    private String msgContent;

    /**
     * Kept as a String rather than a number.
     */
    private String customerNum;

    Integer taskType;
}
