/*
 * Per-sharer rows for one radar, plus totals of customers, views and new friends.
 */
package com.syrizo.scrm.radar.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 指定雷达的分享列表
 */
@Data
public class RadarShareRespDto implements Serializable {

    private List<RadarShareDetailResp> shareDetailResps;

    /** 浏览的客户数合计 */
    private Integer totalShareMemberCount;

    /** 浏览次数合计 */
    private Integer totalShareViewCount;

    /** 新加好友数合计 */
    private Integer totalAddCount;
}
