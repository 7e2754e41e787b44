/*
 * Only code and msg are returned when a user is modified.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校修改用户接口的返回
 */
@Data
public class NetSchoolUserModResultDto {

    private int code;

    private String msg;
}
