/*
 * Serializable list request that pairs a name keyword with the shared PageDto paging object;
 * Lombok supplies the accessors.
 */
package com.syrizo.scrm.acquisition.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;

import lombok.Data;

/**
 * 获客链接列表：名称关键字，分页（不分页时返回空列表）
 */
@Data
public class LinkListReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 名称关键字 */
    private String name;

    /** 分页 */
    private PageDto pageDto;
}
