/*
 * Holds the filters and paging for the admin-side material list; @Data generates its accessors.
 */
package com.syrizo.scrm.dal.applet.dto;

import java.util.Collection;

import lombok.Data;

/**
 * 管理端营销资料列表的查询条件
 */
@Data
public class AppletMaterialQuery {
    private Long bizId;
    /**
     * 标题（模糊）
     */
    private String title;
    private Collection<String> areaCodes;
    /**
     * 当前用户可管理的用户id（资料创建人）；为空时不按创建人过滤
     */
    private Collection<Long> manageUserIds;
    private Integer status;
    /**
     * This is a row offset, not a page number: page 2 with a page size of 10 is offset 10.
     */
    private Integer offset;
    private Integer pageSize;
}
