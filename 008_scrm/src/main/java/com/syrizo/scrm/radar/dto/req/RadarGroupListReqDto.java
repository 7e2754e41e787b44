package com.syrizo.scrm.radar.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 雷达分组列表查询
 */
@Data
public class RadarGroupListReqDto implements Serializable {

    /** 分组名称，模糊匹配 */
    private String groupName;
}
