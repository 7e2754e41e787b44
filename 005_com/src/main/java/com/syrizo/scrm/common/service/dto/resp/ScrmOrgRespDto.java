/*
 * Serializable organisation tree node with Long id and parent id; children nests the same type
 * recursively, which lets a full tree travel as one object.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 机构树的节点
 */
@Data
public class ScrmOrgRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long pid;

    private String name;

    /** 从根到本节点的 id */
    private List<Long> ids;

    /** 从根到本节点的名称 */
    private List<String> names;

    private List<ScrmOrgRespDto> children;
}
