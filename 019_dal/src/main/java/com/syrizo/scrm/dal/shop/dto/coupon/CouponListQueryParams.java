/*
 * Parameter object for ShopCouponMapper.selectListByParams, whose statement reads bizId,
 * isDeleted, source and pageDto as properties by name.
 */
package com.syrizo.scrm.dal.shop.dto.coupon;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

/**
 * 优惠券列表查询条件
 */
@Data
public class CouponListQueryParams {
    private Long bizId;
    private Integer isDeleted;
    private Integer source;
    private PageDto pageDto;
}
