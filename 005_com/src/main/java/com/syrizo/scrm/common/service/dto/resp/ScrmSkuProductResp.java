package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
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
}
