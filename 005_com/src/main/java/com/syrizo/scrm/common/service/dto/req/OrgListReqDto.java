/*
 * Query input for listing organizations by org and business ID; both primitive flags default to
 * false when unset.
 */
package com.syrizo.scrm.common.service.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 组织列表查询入参
 */
@Data
public class OrgListReqDto implements Serializable {

    /*** 是否需要权限控制 ***/
    private boolean needPermissionControl;

    /*** 是否包含禁用 ***/
    private boolean notNeedControlDisabled;

    private Long orgId;

    private Long bizId;

}
