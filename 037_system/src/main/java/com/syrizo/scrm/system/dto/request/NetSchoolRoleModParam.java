/*
 * Lombok body carrying a role's name and description.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

/**
 * 网校修改角色的请求体
 */
@Data
public class NetSchoolRoleModParam {

    private String roleName;

    private String description;
}
