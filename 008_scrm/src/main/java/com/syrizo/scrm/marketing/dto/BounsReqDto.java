/*
 * Paging-only request for the code-set list.
 */
package com.syrizo.scrm.marketing.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 码集列表查询
 */
@Data
public class BounsReqDto {
    private PageDto pageDto;
}
