/*
 * Serializable role description scoped by merchant id and corpId, with name, a system flag, a role
 * type code and an organisation type code.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 角色
 */
@Data
public class ScrmRoleResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long bizId;

    private String corpId;

    private String name;

    private Integer isSystem;

    private Integer type;

    private Integer orgType;
}
