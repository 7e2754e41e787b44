/*
 * Declares the external permission contract: one call stores a reported list of permissions, and
 * the other answers a permission check request with a Boolean.
 */
package com.syrizo.scrm.external.service;

import com.syrizo.scrm.dal.permission.entity.Permission;
import com.syrizo.scrm.external.dto.permission.CheckPermissionReqDto;

import java.util.List;

public interface ExternalPermissionService {

    /**
     * 上报权限列表
     *
     * @param permissions 权限列表
     */
    void submitPermissionList(List<Permission> permissions);

    /**
     * 检查是否有权限
     */
    Boolean checkPermission(CheckPermissionReqDto reqDto);
}
