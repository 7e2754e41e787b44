package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.req.ScrmProductQueryReq;
import com.syrizo.scrm.common.service.dto.req.ScrmSkuAddReq;
import com.syrizo.scrm.common.service.dto.req.ScrmSkuProductReq;
import com.syrizo.scrm.common.service.dto.resp.ScrmSkuProductResp;
import com.syrizo.scrm.common.service.dto.resp.SpuSimpleInfoResp;

import java.util.List;

/**
 * 商品服务
 */
public interface ScrmSkuService {

    /** 按商品id（或外部商品id）查商品 */
    List<ScrmSkuProductResp> queryProductListById(ScrmProductQueryReq req);

    /** 新增商品(按外部商品id已存在时更新) */
    void add(ScrmSkuAddReq req);

    /** 分页查商品 */
    List<ScrmSkuProductResp> queryProductInfoList(ScrmSkuProductReq req);

    /** 按商品id或外部商品id查商品编号 */
    List<String> querySkuNoByProductIds(ScrmProductQueryReq req);

    /** 商品的简要信息(含已删除的商品) */
    SpuSimpleInfoResp querySpuSimpleInfo(Long bizId, String productId);

    /** 商品下各规格的 skuId 和 outSkuId */
    List<String> querySkuOutSkuIdsByProductIds(List<String> productIds);
}
