/*
 * Paged query for the codes of one code set.
 */
package com.syrizo.scrm.marketing.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 码集里的码的查询
 */
@Data
public class BounsSubReqDto {
    /** 码集编号 */
    private String id;

    /** 客户昵称模糊匹配 */
    private String contactName;

    private PageDto pageDto;
}
