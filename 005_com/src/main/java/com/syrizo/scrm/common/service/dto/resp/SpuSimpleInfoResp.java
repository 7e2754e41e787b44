/*
 * Serializable short product summary with ids, title, subtitle and source code, a reduced
 * counterpart of ScrmSkuProductResp without SKUs, status or times.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 商品的简要信息
 */
@Data
public class SpuSimpleInfoResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String productId;

    private String outProductId;

    private String title;

    private String subTitle;

    /** 商品来源, 见 GoodsOrderSource */
    private Integer source;
}
