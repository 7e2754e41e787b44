package com.syrizo.scrm.call.dto.req;

import lombok.Data;

/**
 * 外呼供应商的通话状态回调
 */
@Data
public class CallBackReqDto {
    /** 供应商，见 CallOutTypeEnum */
    private Integer supplierType;

    /** 合作方 id（呼入时据此找商户） */
    private String partnerId;

    /** 通话会话 id，即通话记录的 apiCallId */
    private String sessionId;

    /** 是否呼入：1 呼入，0 呼出 */
    private Integer isCallIn;

    /** 外呼模式，ApiTypeEnum 的 name */
    private String callType;

    /** 呼叫状态，见 StatusEnum */
    private Integer callStatus;

    /** 主叫号码 */
    private String telA;

    /** 被叫号码 */
    private String telB;

    /** 中间号 */
    private String bindNbr;

    /** 员工 id */
    private Long userNumber;

    /** 振铃时间 yyyy-MM-dd HH:mm:ss */
    private String alertingTime;

    /** 接通时间 yyyy-MM-dd HH:mm:ss */
    private String answerTime;

    /** 挂断时间 yyyy-MM-dd HH:mm:ss */
    private String endTime;

    /** 通话时长（秒） */
    private Integer airtime;

    /** 计费时长 */
    private Integer billCallDuration;
}
