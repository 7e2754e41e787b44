package com.syrizo.scrm.dal.call.entity;

import lombok.Data;

/**
 * 语音外呼任务的短信提醒设置，以 JSON 存在 call_task.sms_notice_content
 */
@Data
public class SmsNoticeContent {
    /** 短信提醒类型，见 VoiceSmsNoticeTypeEnum */
    private Integer smsNoticeType;

    /** 短信提醒模板 id */
    private Long smsId;
}
