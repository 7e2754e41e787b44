/*
 * Serializable product view holding ids, title, header images, source and status codes, its SKU
 * items, and create and update times; Lombok generates the accessors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import com.syrizo.scrm.common.service.dto.req.ScrmSkuItemDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 商品信息
 */
@Data
public class ScrmSkuProductResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String productId;

    private String outProductId;

    private String title;

    private List<String> headImgs;

    /** 商品来源, 见 GoodsOrderSource */
    private Integer source;

    private Integer status;

    /**
     * SKU entries reuse the request-side ScrmSkuItemDto type rather than a separate response type.
     */
    private List<ScrmSkuItemDto> skus;

    private Date createTime;

    private Date updateTime;
}
