/*
 * An envelope of code and msg whose data is a nullable Boolean success flag.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校删除、启用禁用接口的返回, data 为是否成功
 */
@Data
public class NetSchoolDelResp {

    private int code;

    private String msg;

    private Boolean data;
}
