/*
 * Parameter object for OrganizationMapper's selectOrgsByParams, countOrgsByParams and
 * selectOrgsByParamDepartIds. @Data generates accessors, equals, hashCode and toString.
 */
package com.syrizo.scrm.dal.system.dto;

import java.util.Collection;

import lombok.Data;

/**
 * 组织节点查询条件; offset/pageSize 为空时不分页
 */
@Data
public class OrgQueryParams {
    private Long bizId;
    private String corpId;
    private Collection<Long> ids;
    private String query;
    private Integer offset;
    private Integer pageSize;
}
