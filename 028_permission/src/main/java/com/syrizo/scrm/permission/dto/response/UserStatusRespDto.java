/*
 * Serializable user status response holding one flag that tells whether the user is disabled.
 */
package com.syrizo.scrm.permission.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户状态对象
 */
@Data
public class UserStatusRespDto implements Serializable {

    private static final long serialVersionUID = -3543960608579545584L;
    /**
     * 是否被禁用
     */
    private boolean disabled;

}
