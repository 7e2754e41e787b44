package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.req.ScrmProductQueryReq;
import com.syrizo.scrm.common.service.dto.resp.ScrmSkuProductResp;

import java.util.List;

/**
 * 商品服务
 */
public interface ScrmSkuService {

    /** 按商品id（或外部商品id）查商品 */
    List<ScrmSkuProductResp> queryProductListById(ScrmProductQueryReq req);
}
