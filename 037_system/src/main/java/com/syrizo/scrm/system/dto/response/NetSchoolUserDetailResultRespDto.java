/*
 * Wraps one user's details in code and msg.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校用户详情接口的返回
 */
@Data
public class NetSchoolUserDetailResultRespDto {

    private int code;

    private String msg;

    private NetSchoolUserDetailRespDto data;
}
