/*
 * Selects a meeting, optionally one product, and a page for the product marketing statistics.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

/**
 * 会议产品营销统计（获客来源）和明细
 */
@Data
public class MeetingGoodsStatisticReq {

    private Long meetingId;

    /**
     * 商品 id，为空时为全部商品
     */
    private String productId;

    private PageDto pageDto;

    /**
     * Only meetingId is required; a null productId or pageDto passes this check.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(meetingId), "会议id不能为空");
    }
}
