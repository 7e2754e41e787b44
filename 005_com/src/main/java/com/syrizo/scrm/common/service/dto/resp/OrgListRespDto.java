/*
 * Serializable organisation tree node keyed by Long ids, with pid pointing to its parent and
 * children nesting the same type, so a whole tree serialises as one object.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 组织树节点
 */
@Data
public class OrgListRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long pid;

    private String name;

    /** 企微部门id */
    private Integer weworkOrgId;

    /** 是否不可选 */
    private Boolean disabled;

    /** 根到本节点的id */
    private List<Long> ids;

    /** 根到本节点的名称 */
    private List<String> names;

    private Integer count;

    private List<OrgListRespDto> children;
}
