/*
 * Request for a product's details inside a live room; validate requires a non-blank roomId and a
 * non-null productId, throwing IllegalArgumentException otherwise.
 */
package com.syrizo.scrm.goods.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 直播间里的商品详情
 */
@Data
public class DetailByMeetingReq {
    private String roomId;
    private Long productId;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(roomId), "roomId不能为空");
        Preconditions.checkArgument(Objects.nonNull(productId), "productId不能为空");
    }
}
