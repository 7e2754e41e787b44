/*
 * Common scan contract shared by the service Feign clients and their fallback.
 */
package com.syrizo.scrm.permission.feign;

import com.syrizo.scrm.common.perm.dto.PermissionDto;

import java.util.List;

public interface IPermScanner {

    /**
     * 扫描权限，返回权限数据列表
     */
    RestResult<List<PermissionDto>> scan(String token);
}
