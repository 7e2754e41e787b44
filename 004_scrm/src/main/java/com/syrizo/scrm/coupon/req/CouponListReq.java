/*
 * Request body for listing coupons, carrying only the paging settings.
 */
package com.syrizo.scrm.coupon.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class CouponListReq {
    private PageDto pageDto;
}
