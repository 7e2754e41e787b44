/*
 * Serializable SMS send record pairing the destination phone with the sending user's id.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 短信发送记录
 */
@Data
public class SmsRecordDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String phone;

    /** 发送人 */
    private Long userId;
}
