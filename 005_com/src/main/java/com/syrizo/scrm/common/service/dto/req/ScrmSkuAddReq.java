/*
 * Serializable product-add payload: merchant, shop, source, external product id, titles, head
 * images and the list of ScrmSkuItemDto entries; it has no validation method.
 */
package com.syrizo.scrm.common.service.dto.req;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 新增商品(其他系统推送的商品); 整个请求存为商品的 spuBody
 */
@Data
public class ScrmSkuAddReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bizId;

    private String shopId;

    /** 商品来源, 见 GoodsOrderSource */
    private Integer source;

    /** 外部商品id, 为空时生成 */
    private String outProductId;

    private String title;

    private String subTitle;

    private List<String> headImg;

    private List<ScrmSkuItemDto> skus;
}
