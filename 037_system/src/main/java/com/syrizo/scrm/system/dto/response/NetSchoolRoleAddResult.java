/*
 * An envelope of code and msg whose data holds the details of the created role.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校新建角色接口的返回, data 为新角色
 */
@Data
public class NetSchoolRoleAddResult {

    private int code;

    private String msg;

    private NetSchoolRoleDetailRespDto data;
}
