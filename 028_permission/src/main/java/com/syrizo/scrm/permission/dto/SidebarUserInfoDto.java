/*
 * Serializable holder for the enterprise id, weworkUserId and weworkUserNum passed in from the
 * sidebar.
 */
package com.syrizo.scrm.permission.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 侧边栏传来的企业id、员工id等信息
 */
@Data
public class SidebarUserInfoDto implements Serializable {

    private String corpId;

    private String weworkUserId;

    private String weworkUserNum;
}
