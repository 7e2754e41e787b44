/*
 * Feign client for the "crm-manager" service that fetches permissions with GET
 * /permission/scan.json, sending the token as a query parameter; failed calls fall back to
 * PermScannerHystrix.
 */
package com.syrizo.scrm.permission.feign;

import com.syrizo.scrm.common.perm.dto.PermissionDto;

import feign.Param;
import feign.RequestLine;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * Feign客户端：私域管理扫描接口
 *
 */
@FeignClient(value = "crm-manager", fallback = PermScannerHystrix.class)
public interface CrmPermScanner extends IPermScanner{

    @Override
    @RequestLine("GET /permission/scan.json?token={token}")
    RestResult<List<PermissionDto>> scan(@Param("token")String token);
}
