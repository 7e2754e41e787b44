/*
 * Plain data carrier for a shop's sales totals and order counts for today and yesterday, plus
 * their refresh time.
 */
package com.syrizo.scrm.shop.dto.shopinfo.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields changes its
 * argument order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ShopPayInfo {

    // 今日销售额  分
    private Long todayPayAmount;
    // 昨日销售额  分
    private Long yesterdayPayAmount;
    // 今日订单量
    private Integer todayOrderCount;
    // 昨日订单量
    private Integer yesterdayOrderCount;
    // 更新时间
    private Date updateTime;
}
