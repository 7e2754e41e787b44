/*
 * Holds the filters and paging handed to a mapper statement; @Data generates its accessors.
 */
package com.syrizo.scrm.dal.applet.dto;

import java.util.Collection;

import lombok.Data;

/**
 * 小程序端与侧边栏营销资料列表的查询条件
 */
@Data
public class AppletMaterialListQuery {
    private Long bizId;
    /**
     * 资料id
     */
    private Collection<Long> ids;
    /**
     * 推广员工num
     */
    private String userId;
    private String title;
    private String firstCategoryId;
    private String secondCategoryId;
    private Collection<String> areaCodes;
    private Integer status;
    /**
     * Paging is given as a ready row offset, not a page number: page 3 with a page size of 20 is
     * offset 40.
     */
    private Integer offset;
    private Integer pageSize;
}
