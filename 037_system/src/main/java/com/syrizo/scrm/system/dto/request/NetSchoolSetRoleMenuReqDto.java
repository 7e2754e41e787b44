/*
 * Lombok holder for a menu-id string.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

@Data
public class NetSchoolSetRoleMenuReqDto {

    /**
     * 菜单id, 如 /1/2/
     */
    private String menuIds;
}
