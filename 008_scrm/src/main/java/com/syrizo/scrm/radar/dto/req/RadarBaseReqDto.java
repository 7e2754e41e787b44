package com.syrizo.scrm.radar.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 指定雷达的请求
 */
@Data
public class RadarBaseReqDto implements Serializable {

    /** 雷达编号 */
    private String radarId;
}
