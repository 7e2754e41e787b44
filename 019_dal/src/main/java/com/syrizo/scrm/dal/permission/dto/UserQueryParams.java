/*
 * Holds the filters for the user list. It narrows users by id, by excluded ids and by department
 * nodes, plus flags for deletion, open state, call membership and license status.
 */
package com.syrizo.scrm.dal.permission.dto;

import java.util.Collection;

import lombok.Data;

/**
 * 用户列表查询条件; offset/pageSize 为空时不分页
 */
@Data
public class UserQueryParams {
    private Long bizId;
    private String query;
    private Collection<Long> userIds;
    private Collection<Long> notInUserIds;
    private Collection<Long> nodeIds;
    /**
     * Both this Integer and the Boolean notContainDeleted are deletion filters, so check which one
     * the statement reads.
     */
    private Integer isDeleted;
    private Boolean notContainDeleted;
    private Integer isOpen;
    private Integer isCallMember;
    private Integer licenseStatus;
    private Boolean needPermissionControl;
    /**
     * Used together with pageSize; when either is null, no paging is applied.
     */
    private Integer offset;
    private Integer pageSize;
}
