/*
 * An organization node with its parent id, its name and a main-department flag.
 */
package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * 组织节点信息
 */
@Data
public class NodeInfo {
    private Long id;
    private Long pid;
    private String name;
    /** 是否为用户的主部门 */
    private Boolean isMainNode;
}
