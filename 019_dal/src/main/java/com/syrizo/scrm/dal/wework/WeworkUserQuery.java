/*
 * Carries the filters for picking selectable members: the corp, a search text, the managed
 * department ids, the caller's own member id, and offset/limit paging.
 */
package com.syrizo.scrm.dal.wework;

import java.util.Set;

import lombok.Data;

/**
 * 可选成员查询：管辖部门下的成员及自己
 */
@Data
public class WeworkUserQuery {

    private String corpId;

    private String query;

    private Set<Integer> weworkDepartmentIds;

    /** 当前用户自己的成员 id */
    private String weworkUserId;

    /**
     * Offset and limit are separate nullable Integers, so a caller that sets neither leaves paging
     * to whatever the query does with nulls.
     */
    private Integer offset;

    private Integer limit;
}
