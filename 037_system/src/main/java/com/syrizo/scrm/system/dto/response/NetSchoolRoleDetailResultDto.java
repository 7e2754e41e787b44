/*
 * Wraps one role's details in the code and msg envelope.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校角色详情接口的返回
 */
@Data
public class NetSchoolRoleDetailResultDto {

    private int code;

    private String msg;

    private NetSchoolRoleDetailRespDto data;
}
