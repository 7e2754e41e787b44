/*
 * A full net-school user record: identity, enabled status, roles and organizations. The roles
 * arrive as one text value, so callers get the ids as a string, not as a list.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校用户详情
 */
@Data
public class NetSchoolUserDetailRespDto {

    private Integer id;

    private String mobile;

    private String nickname;

    /**
     * 1-启用 0-禁用
     */
    private Integer status;

    /**
     * 逗号分隔的网校角色id
     */
    private String roles;

    private List<NetSchoolOrganization> orgList;
}
