/*
 * Wraps the list of registration types in code and msg.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校报名类型接口的返回
 */
@Data
public class SchoolSignTypeListRespDto {

    private int code;

    private String msg;

    private List<SignTypeInfo> data;
}
