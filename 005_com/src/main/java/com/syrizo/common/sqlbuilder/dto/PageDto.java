/*
 * Holds paging input and results, and derives the row offset and the page count from them.
 */
package com.syrizo.common.sqlbuilder.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 分页参数及结果：页码从1开始
 */
@Data
public class PageDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 页码 */
    private Integer pageNum = 1;
    /** 每页条数 */
    private Integer pageSize = 10;
    /** 总条数 */
    private Integer count;
    /** 当前页条数 */
    private Integer curPageCount;

    /** 当前页第一条的偏移量 */
    public Integer getOffset() {
        // A null pageNum or one below 1 counts as page 1. For example, pageNum 3 and pageSize 10
        // give offset 20, and a null pageSize gives 0.
        int num = pageNum == null || pageNum < 1 ? 1 : pageNum;
        return (num - 1) * (pageSize == null ? 0 : pageSize);
    }

    /** 总页数 */
    public Integer getTotalPageNum() {
        if (count == null || pageSize == null || pageSize <= 0) {
            return 0;
        }
        // Ceiling division: count 21 with pageSize 10 gives (21 + 9) / 10 = 3 pages.
        return (count + pageSize - 1) / pageSize;
    }
}
