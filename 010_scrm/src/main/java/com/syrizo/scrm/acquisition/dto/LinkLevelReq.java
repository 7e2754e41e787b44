/*
 * Serializable filter for choosing acquisition links by link type and a name keyword.
 */
package com.syrizo.scrm.acquisition.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 按层级选获客链接：链接类型（为空不限）和名称关键字
 */
@Data
public class LinkLevelReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 链接类型：1或2 */
    private Integer linkType;

    /** 名称关键字 */
    private String query;
}
