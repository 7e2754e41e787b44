/*
 * Request parameters holding only a string id, such as a code.
 */
package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * 只带字符串id（编号）的请求参数
 */
@Data
public class StrIdDto {
    private String id;
}
