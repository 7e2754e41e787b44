/*
 * Carries the filters and paging for a user lookup request as a mutable bean; Lombok's @Data
 * generates its accessors, equals, hashCode and toString.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

/**
 * Wework User Request Dto
 */
@Data
public class WeworkUserReq {
    private String query;
    private String position;
    private Integer weworkDepartmentId;
    /**
     * Starts at 1 rather than null, so a request that never sets it still reads as 1.
     */
    private Integer containChildNode = 1;
    private Integer isSuiteAuth;
    private Integer isAgentAuth;
    private Integer containDel;
    private Integer authControl;
    private Long bizId;
    private String corpId;
    private Integer showNodes;
    private Long queryUserId;
    private PageDto pageDto;
    private Integer weworkRoleType;
    /**
     * Starts at 0 rather than null when the caller leaves it unset.
     */
    private Integer vipType = 0;
}
