/*
 * Serializable single-field wrapper for a URL passed as a parameter.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 链接参数
 */
@Data
public class UrlParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
}
