/*
 * Gathers the filters for the member list: search text, position, an optional member-id range,
 * corp, authorisation flags, left-member inclusion, role type, vip type and paging.
 */
package com.syrizo.scrm.dal.wework.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Set;

import lombok.Data;

/**
 * 成员列表查询条件
 */
@Data
public class QueryWeworkUserListDto {

    /** 名称、别名或手机号 */
    private String query;

    private String position;

    /** useWeworkUserRange 为 true 时只查这些成员 */
    private Set<String> weworkUserIds;

    /**
     * A primitive boolean, so it is false unless set and the weworkUserIds range is then not
     * applied; Lombok names its getter isUseWeworkUserRange.
     */
    private boolean useWeworkUserRange;

    private String corpId;

    /**
     * isSuiteAuth and isAgentAuth are nullable Integer flags, so null means the condition is not
     * given.
     */
    private Integer isSuiteAuth;

    private Integer isAgentAuth;

    /** 1 时含离职成员 */
    private Integer containDel;

    private Integer weworkRoleType;

    private Integer vipType;

    private PageDto pageDto;
}
