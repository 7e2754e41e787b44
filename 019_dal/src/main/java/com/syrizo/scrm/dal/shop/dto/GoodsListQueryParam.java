/*
 * Lombok @Data holder that carries the goods-list filters and paging to the data layer.
 */
package com.syrizo.scrm.dal.shop.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 商品列表的数据库查询条件
 */
@Data
public class GoodsListQueryParam {
    /** 为空时查所有主体(除 excludeBizIds) */
    private Long bizId;

    private List<Long> excludeBizIds;

    private String appId;

    /** 商品来源, 见 GoodsOrderSource */
    private Set<Integer> source;

    /** 商品状态 */
    private List<Integer> status;

    /** 网校商品类型 */
    private Integer goodsType;

    /** 网校报名类型 */
    private Long signTypeId;

    /**
     * Paging settings for the list query.
     */
    private PageDto pageDto;
}
