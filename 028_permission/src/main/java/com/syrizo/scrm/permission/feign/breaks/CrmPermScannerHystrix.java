/*
 * Implements the permission scan client so every scan call returns a failure result rather than a
 * permission list.
 */
package com.syrizo.scrm.permission.feign.breaks;

import com.syrizo.scrm.common.perm.dto.PermissionDto;
import com.syrizo.scrm.permission.feign.CrmPermScanner;
import com.syrizo.scrm.permission.feign.RestResult;

import java.util.List;

/**
 * <p>
 * 权限扫描接口feign安全降级处理
 * </p>
 */
public class CrmPermScannerHystrix implements CrmPermScanner {

  @Override
  public RestResult<List<PermissionDto>> scan(String serverInfo) {
    // serverInfo is ignored; callers get a bad-request result built from -1.
    return RestResult.badRequest(-1);
  }

}
