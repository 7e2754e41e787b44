/*
 * Serializable department region with coordinates, and a check that the id, region and both
 * coordinates are present.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;

/**
 * 部门地区
 */
@Data
public class RegionReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 部门id */
    private Long id;

    private String name;

    private String region;

    private String longitude;

    private String latitude;

    /**
     * name is not checked; longitude and latitude share one check, so its message does not say
     * which is blank, and both are strings with no range check.
     */
    public void checkParams() {
        Preconditions.checkArgument(id != null, "部门id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(region), "地区不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(longitude) && StringUtils.isNotBlank(latitude), "经纬度不能为空");
    }
}
