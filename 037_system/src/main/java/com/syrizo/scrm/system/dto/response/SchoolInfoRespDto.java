/*
 * Wraps a SchoolListRespDto page in the code and msg envelope.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校校区列表、校区详情接口的返回
 */
@Data
public class SchoolInfoRespDto {

    private int code;

    private String msg;

    private SchoolListRespDto data;
}
