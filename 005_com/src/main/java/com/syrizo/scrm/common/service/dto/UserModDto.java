/*
 * Holds one staff member's department change: the departments to add, remove and currently held,
 * node IDs with their parent nodes, and the main department before and after.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.util.List;

@Data
public class UserModDto {

    private String weworkUserNum;
    private String weworkUserId;
    /**
     * 添加部门IDS
     */
    private List<Integer> addDeptIds;
    private List<Integer> delDeptIds;
    private List<Integer> currentDeptIds;

    /**
     * 当前节点ID
     */
    private List<Long> nodeIds;
    /**
     * 父级节点
     */
    private List<Long> parentNodeIds;

    // 主部门
    private Integer mainDeptId;

    //上一次的主部门
    private Integer lastMainDeptId;

}
