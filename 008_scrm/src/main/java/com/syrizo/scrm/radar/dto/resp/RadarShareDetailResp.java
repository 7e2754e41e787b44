/*
 * Per-sharer totals for one radar: customers reached, views and new friends.
 */
package com.syrizo.scrm.radar.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 一个分享人的分享数据
 */
@Data
public class RadarShareDetailResp implements Serializable {

    /**
     * The sharer's member num and name.
     */
    private String shareWeworkNum;

    private String shareWeworkName;

    /** 浏览的客户数 */
    private Integer shareCount;

    /** 浏览次数 */
    private Integer viewCount;

    /** 新加好友数 */
    private Integer addCount;
}
