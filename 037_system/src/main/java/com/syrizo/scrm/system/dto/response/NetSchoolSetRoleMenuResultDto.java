/*
 * Carries only code and msg; setting a role's menus returns no data.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校设置角色菜单接口的返回
 */
@Data
public class NetSchoolSetRoleMenuResultDto {

    private int code;

    private String msg;
}
