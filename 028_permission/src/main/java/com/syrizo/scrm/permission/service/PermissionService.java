/*
 * Declares permission-table upkeep: scan collects permission definitions for a system type given a
 * token, update writes them to the table, and getAllPermissions reads them back grouped by module.
 */
package com.syrizo.scrm.permission.service;

import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.perm.dto.PermissionDto;
import com.syrizo.scrm.permission.dto.response.PermissionGroupRespDto;

import java.util.List;

public interface PermissionService {

    /**
     * 更新权限表
     *
     * @param token
     * @param type
     */
    void update(String token, SystemTypeEnum type);

    /**
     * 获取所有权限
     *
     * @return
     */
    List<PermissionGroupRespDto> getAllPermissions();

    List<PermissionDto> scan(String token, SystemTypeEnum type);
}
