/*
 * Response that bundles a shop's pending orders, sales figures and product counts into one object.
 */
package com.syrizo.scrm.shop.dto.shopinfo.resp;

import com.syrizo.scrm.shop.dto.shopinfo.dto.ShopPayInfo;
import com.syrizo.scrm.shop.dto.shopinfo.dto.ShopProductInfo;
import com.syrizo.scrm.shop.dto.shopinfo.dto.ShopUnDeal;

import lombok.Data;

@Data
public class ShopStatisticResp {
    // 待处理订单
    private ShopUnDeal unDeal;
    // 销售情况
    private ShopPayInfo payInfo;
    // 商品信息
    private ShopProductInfo productInfo;
}
