/*
 * Uses the role detail type as its data, inside code and msg.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校修改角色接口的返回, data 为修改后的角色
 */
@Data
public class NetSchoolRoleModResultDto {

    private int code;

    private String msg;

    private NetSchoolRoleDetailRespDto data;
}
