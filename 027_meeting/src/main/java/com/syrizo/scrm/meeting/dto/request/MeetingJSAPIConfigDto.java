package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

/**
 * 微信 JS-SDK 的 config 参数
 */
@Data
public class MeetingJSAPIConfigDto {

    private String appId;

    /**
     * 秒级时间戳
     */
    private Integer timeStamp;

    private String nonceStr;

    /**
     * The signature is computed over the page url together with nonceStr and timeStamp.
     */
    private String signature;
}
