package com.syrizo.scrm.sop.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;

import lombok.Data;

/**
 * <p>
 * sop策略列表参数
 * </p>
 *
 */
@Data
public class SopListReq implements Serializable {

    /**
     * 营销名称or备注
     */
    private String sopNameQuery;

    /**
     * 分页参数
     */
    private PageDto pageDto;

}
