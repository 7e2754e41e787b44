/*
 * Role operations. Most methods look roles up by corp id and role name, while getRoleInfoByRoleId
 * takes a merchant id and role id, and initSystemRoles creates built-in roles from a list.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.req.RoleAddReqDto;
import com.syrizo.scrm.common.service.dto.resp.ScrmRoleResp;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 角色查询
 */
public interface ScrmRoleService {

    void initSystemRoles(List<RoleAddReqDto> roleAddReqDtos);

    /**
     * Returns a set, so a member holding the role appears once.
     */
    Set<String> getWeworkUserIdsByRoleName(String corpId, String roleName);

    /**
     * Batch form that maps each found role name to its id within the corp.
     */
    Map<String, Long> getRoleIdByRoleNames(String corpId, Set<String> roleNames);

    Integer getRoleOrgTypeByRoleName(String corpId, String roleName);

    ScrmRoleResp getRoleInfoByRoleId(Long bizId, Long roleId);
}
