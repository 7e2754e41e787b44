/*
 * Feign client for the "ad" service that fetches its permission list with GET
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
 * Feign客户端：广告扫描接口
 *
 */
@FeignClient(value = "ad", fallback = PermScannerHystrix.class)
public interface AdPermScanner extends IPermScanner {

    @Override
    @RequestLine("GET /permission/scan.json?token={token}")
    RestResult<List<PermissionDto>> scan(@Param("token") String token);
}
