/*
 * Serializable organisation tree node using String ids, a String-id form of OrgListRespDto without
 * the names path; children nests the same type recursively to form the tree.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 组织树节点（编号）
 */
@Data
public class OrgListItemDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String pid;

    private String name;

    private Integer weworkOrgId;

    private Boolean disabled;

    private List<String> ids;

    private Integer count;

    private List<OrgListItemDto> children;
}
