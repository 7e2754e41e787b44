/*
 * Carries one mobile number's send result from the SMS platform, reading the JSON key org_msg into
 * orgMsg.
 */
package com.syrizo.scrm.sms.dto;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 短信平台返回的单个手机号的发送结果
 */
@Data
public class SendDetail {

    private String mobile;

    /** 发送状态 0-待回执 1-成功 2-失败 */
    private String status;

    /** 平台返回的结果说明 */
    @JSONField(name = "org_msg")
    private String orgMsg;
}
