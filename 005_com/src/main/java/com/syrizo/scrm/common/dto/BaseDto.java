package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * 只带编号（及名称）的请求参数
 */
@Data
public class BaseDto {
    private String id;
    private String name;
}
