package com.syrizo.scrm.coupon.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Response body from binding coupons to a room or unbinding them: the room and the batch numbers
 * bound to it afterwards.
 */
@Data
public class BjyMeetingCouponResp implements Serializable {
    /**
     * JsonAlias accepts the snake_case names on input; output still uses the camelCase field
     * names.
     */
    @JsonAlias("room_id")
    private String roomId;

    @JsonAlias("coupon_batch_nos")
    private List<String> couponBatchNos;
}
