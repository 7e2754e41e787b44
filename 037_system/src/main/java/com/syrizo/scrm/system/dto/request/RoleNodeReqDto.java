/*
 * Lombok holder pairing a role id with a set of managed node ids.
 */
package com.syrizo.scrm.system.dto.request;

import java.util.Set;

import lombok.Data;

/**
 * 用户的一个角色及其管辖的部门
 */
@Data
public class RoleNodeReqDto {

    private Long roleId;

    /**
     * 管辖部门id
     */
    private Set<Long> manageNodeIds;
}
