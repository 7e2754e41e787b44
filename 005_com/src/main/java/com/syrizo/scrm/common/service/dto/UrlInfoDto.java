/*
 * Serializable carrier for one page's HTML content.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 链接内容
 */
@Data
public class UrlInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 页面内容 */
    private String html;
}
