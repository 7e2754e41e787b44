/*
 * Serializable paged product query for a merchant, filtered by shop, title, status and platform.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

/**
 * 分页查商品
 */
@Data
public class ScrmSkuProductReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bizId;

    private String shopId;

    /** 标题模糊匹配 */
    private String title;

    /** 商品状态 */
    private Integer status;

    /** 商品来源平台, 见 GoodsOrderSource */
    private Integer platform;

    private PageDto pageDto;

    /**
     * Requires bizId and pageDto; shopId, title, status and platform are optional filters and may
     * be null.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto), "pageDto不能为空");
    }
}
