/*
 * Lombok @Data config holding a link, account key fields and region, with a presence check on four
 * string fields.
 */
package com.syrizo.scrm.wework.tab.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class TabUrlParamsConfigDto {

    /**
     * 链接地址
     */
    private String url;

    /**
     * 企微微信ID
     */
    private String wxId;

    private String wxKey;

    private String wxSecretKey;

    /**
     * 大区id
     */
    private Long regionId;

    /**
     * 大区名称
     */
    private String regionName;

    /**
     * Throws IllegalArgumentException with its message at the first null or empty value, in order
     * url, wxId, wxKey, wxSecretKey; region fields go unchecked, and whitespace-only strings pass.
     */
    public void checkParams() {
        Preconditions.checkArgument(StringUtils.isNotEmpty(url), "链接地址不能为空");
        Preconditions.checkArgument(StringUtils.isNotEmpty(wxId), "wxId参数不能为空");
        Preconditions.checkArgument(StringUtils.isNotEmpty(wxKey), "wxKey参数不能为空");
        Preconditions.checkArgument(StringUtils.isNotEmpty(wxSecretKey), "wxSecretKey参数不能为空");
    }

}
