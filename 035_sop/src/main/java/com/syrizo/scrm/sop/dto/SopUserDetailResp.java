/*
 * Serializable row describing one delivery of a task from a sending account to one receiving
 * friend, carrying its schedule, send outcome, failure text and voice-call data.
 */
package com.syrizo.scrm.sop.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class SopUserDetailResp implements Serializable {

    /** sopTask的id */
    private Long fkId;
    /** 1sop任务，2定时群发，3群sop任务 */
    private Integer taskType;
    /** 0未执行，1已执行 */
    private Integer runStatus;
    /** 把群发任务发到这个号 */
    private String send;
    /** 接收群发消息的那个好友 */
    private String receive;
    /** 执行截止时间 */
    private Date deadlineTime;
    /** 开始发送时间 */
    private Date enableSendTime;
    /** 把群发消息发到客户的时间，发送时间 */
    private Date sendTime;
    /** 0等待操作，1直接取消，2：群移除，3：企业微信拉黑，4：发送消息，5：语音群呼 {SendStatusEnum} */
    private String sendStatus;
    private String failReason;
    /** 原始数据解析使用，与content不一样 */
    private String msg;
    private Integer callDuration;
    private String voiceUrl;
    /** 呼叫时间 */
    private Date callTime;
    private String name;
    private String mobile;
    /** 客户好友任务发送状态 0未执行 1成功 2:失败  {InnerTaskStatusEnum} */
    private Integer status;
    private String runUser;

}
