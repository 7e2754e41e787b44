/*
 * Result of sending an SMS verification code: a success flag and a message.
 */
package com.syrizo.scrm.permission.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 发送短信验证码结果
 */
@Data
public class VerifyCodeRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean result;

    private String msg;
}
