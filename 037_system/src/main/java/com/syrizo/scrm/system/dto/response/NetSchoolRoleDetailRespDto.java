/*
 * Describes a net-school role. Its menu ids arrive as one string, not as a list.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校角色
 */
@Data
public class NetSchoolRoleDetailRespDto {

    private Integer id;

    private String roleName;

    private String description;

    /**
     * 菜单id, 如 /1/2/
     */
    private String menuIds;
}
