/*
 * Response payload holding one coupon batch number; when reading JSON, Jackson also accepts the
 * key coupon_batch_no for it.
 */
package com.syrizo.scrm.coupon.resp;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;

import java.io.Serializable;

@Data
public class BjyCouponResp implements Serializable {
    /**
     * 优惠券编号
     * */
    @JsonAlias("coupon_batch_no")
    private String couponBatchNo;


}
