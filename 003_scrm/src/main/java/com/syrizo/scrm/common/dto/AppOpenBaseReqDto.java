/*
 * Lombok @Data request carrying a mini program app id, url, fk credentials and net school
 * settings; validate() rejects incomplete input.
 */
package com.syrizo.scrm.common.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AppOpenBaseReqDto {
    /**
     * 小程序 appId
     */
    private String appId;
    /**
     * url 链接
     */
    private String url;
    /**
     * ID
     */
    private String fkId;
    /**
     * key
     */
    private String fkKey;
    /**
     * secret
     */
    private String fkSecret;

    /**
     * 网校域名
     */
    private String netSchoolDomain;
    /**
     * 网校partnerId
     */
    private String netSchoolPartnerId;


    /**
     * Checks run in order, so the first blank field among appId, url, fkId and fkKey throws
     * IllegalArgumentException with its message. fkSecret and the net school fields are not
     * checked.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(url), "链接不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(fkId), "ID不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(fkKey), "Key不能为空");
    }
}
