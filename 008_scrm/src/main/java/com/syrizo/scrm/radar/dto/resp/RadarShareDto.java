/*
 * Card shown when a radar is shared: title, description, image and link.
 */
package com.syrizo.scrm.radar.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 雷达分享卡片
 */
@Data
public class RadarShareDto implements Serializable {

    private String title;

    private String desc;

    private String imgUrl;

    /** 分享链接 */
    private String link;
}
