/*
 * Wraps a list of region-tree roots in code and msg.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校区域接口的返回
 */
@Data
public class SchoolRegionInfoRespDto {

    private int code;

    private String msg;

    private List<SchoolRegionDto> data;
}
