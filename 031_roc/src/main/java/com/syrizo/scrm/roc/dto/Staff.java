/*
 * Implements Serializable to allow caching; holds the staff member's login name, display name and
 * LDAP account name.
 */
package com.syrizo.scrm.roc.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 后台（roc）登录员工，登录后缓存在redis中
 */
@Data
public class Staff implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 登录名 */
    private String username;
    /** 姓名 */
    private String name;
    /** ldap 账号名 */
    private String sAMAccountName;
}
