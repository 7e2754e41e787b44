package com.syrizo.scrm.radar.dto.req;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 编辑雷达
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MarketingEditRadarReqDto extends MarketingAddRadarReqDto {

    /** 雷达编号 */
    private String id;
}
