/*
 * A recursive region tree: each node's child list holds nested regions of the same type.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校区域(树); 按校区查询时 schoolId 为所查的校区
 */
@Data
public class SchoolRegionDto {

    private Long id;

    private String orgName;

    private Long schoolId;

    private List<SchoolRegionDto> child;
}
