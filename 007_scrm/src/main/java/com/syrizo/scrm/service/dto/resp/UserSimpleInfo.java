/*
 * Compact user record with internal id, user number, display name and enterprise WeChat user id.
 */
package com.syrizo.scrm.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户简要信息
 */
@Data
public class UserSimpleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String num;
    private String name;
    private String weworkUserId;
}
