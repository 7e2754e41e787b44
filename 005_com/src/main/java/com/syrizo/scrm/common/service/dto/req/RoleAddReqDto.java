/*
 * Serializable role-creation payload: merchant, corp, name, and system flag, type and org type as
 * plain Integers.
 */
package com.syrizo.scrm.common.service.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 系统角色初始化
 */
@Data
public class RoleAddReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bizId;

    private String corpId;

    private String name;

    private Integer isSystem;

    private Integer type;

    private Integer orgType;
}
