/*
 * Carries the filters and paging for a material list query; validateParams requires only paging,
 * so appId, title, area and category filters may all stay null.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class MaterialListReq {
    /**
     * 公众号ID
     */
    private String appId;

    /**
     * 标题
     */
    private String title;

    /**
     * 行政区域编号
     */
    private String areaCode;

    /**
     * 一级分类ID
     */
    private String firstCategoryId;

    /**
     * 二级分类ID
     */
    private String secondCategoryId;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    public void validateParams() {
        // Checked first so the getter calls below cannot hit a null pageDto; any failed check
        // throws IllegalArgumentException with its message.
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }
}
