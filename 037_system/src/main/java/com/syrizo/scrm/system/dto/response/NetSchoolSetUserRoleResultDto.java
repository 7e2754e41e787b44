/*
 * Only code and msg come back when user roles are assigned.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校设置用户角色接口的返回
 */
@Data
public class NetSchoolSetUserRoleResultDto {

    private int code;

    private String msg;
}
