/*
 * Fallback scanner that answers each scan with code -1, a null message and no data.
 */
package com.syrizo.scrm.permission.feign;

import com.syrizo.scrm.common.perm.dto.PermissionDto;

import java.util.List;

/**
 * 用于Feign熔断的兜底处理类
 *
 */
public class PermScannerHystrix implements IPermScanner {

    @Override
    public RestResult<List<PermissionDto>> scan(String token) {
        return RestResult.badRequest(-1);
    }


}
