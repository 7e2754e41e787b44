/*
 * Result of a back-office login: a boxed success flag, which may be null, and a message.
 */
package com.syrizo.scrm.roc.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 后台登录结果
 */
@Data
public class LoginRespDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Boolean result;
    private String msg;
}
