/*
 * Dashboard list request holding an enterprise ID and a package-only flag.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

@Data
public class DashboardListReqDto {

    /**
     * 企业ID
     */
    private Long bizId;

    /**
     * 是否仅套餐内功能
     */
    private Integer isPackageOnly;

}
