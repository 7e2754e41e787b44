/*
 * Response carrying the w and h coordinate values as strings.
 */
package com.syrizo.scrm.permission.dto.response;

import lombok.Data;

/**
 * 坐标相关返回信息
 */
@Data
public class CoordinateRespDto {

    private String w;

    private String h;
}
