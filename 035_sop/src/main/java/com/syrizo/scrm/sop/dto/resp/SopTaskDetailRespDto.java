/*
 * Describes one SOP task a customer received: its type, run time, SOP, stage and template names.
 * Each nested class holds the detail fields for one task type: group send, SMS, call and
 * add-friend.
 */
package com.syrizo.scrm.sop.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 客户收到的一条 SOP 任务, 随任务类型带上群发/短信/外呼/加好友的信息
 */
@Data
public class SopTaskDetailRespDto {

    /** 见 SopTaskType */
    private Integer taskType;

    private String taskTypeDesc;

    private Date runTime;

    private String sopName;

    private String stageName;

    private String templateName;

    private String templateTimesName;

    private GroupSendRespDto groupSendInfo;

    private SmsRespDto smsInfo;

    private CallRespDto callInfo;

    private FriendRespDto addFriendInfo;

    @Data
    public static class GroupSendRespDto {
        private String content;
    }

    @Data
    public static class SmsRespDto {
        private String content;
        /** 签名id */
        private String signature;
    }

    /**
     * Outbound call outcome: its duration, a status code and the recording address.
     */
    @Data
    public static class CallRespDto {
        private Integer callDuration;
        private Integer status;
        private String voiceUrl;
    }

    @Data
    public static class FriendRespDto {
        private String phone;
        private String remark;
    }
}
