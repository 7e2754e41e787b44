/*
 * Serializable organisation record holding id, parent id, name, organisation type code and pay
 * group key, with Lombok accessors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 机构
 */
@Data
public class OrgRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long pid;

    private String name;

    private Integer orgType;

    private String payGroupKey;
}
