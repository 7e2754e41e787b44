/*
 * Serializable result of a password check, holding whether the password was correct and the error
 * count.
 */
package com.syrizo.scrm.permission.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 密码校验结果
 */
@Data
public class PasswordVerifyRespDto implements Serializable {

    private static final long serialVersionUID = -3543960608579545584L;

    /**
     * 密码是否正确
     */
    private boolean correct;

    /**
     * 错误次数
     */
    private int errorTimes;

}
