/*
 * Declares the store overview statistics query.
 */
package com.syrizo.scrm.shop.service;

import com.syrizo.scrm.shop.dto.shopinfo.resp.ShopStatisticResp;

/**
 * 小商店概况服务
 */
public interface ShopInfoService {

    ShopStatisticResp shopStatistic();
}
