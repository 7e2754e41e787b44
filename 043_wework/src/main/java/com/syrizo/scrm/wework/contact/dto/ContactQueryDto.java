/*
 * Holds contact query filters; validate() must be called before use and throws
 * IllegalArgumentException when a required field is missing.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.google.common.base.Preconditions;

import java.util.Collection;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 客户查询对象
 */
@Data
public class ContactQueryDto {
    private Long bizId;
    /** 企业微信id */
    private String corpId;
    /** 是否使用代开发应用 */
    private Integer useAgent;
    /** 员工userid */
    private String weworkUserId;
    /** 客户Id */
    private Collection<String> contactIds;
    /** 客户名称 */
    private String query;

    public void validate() {
        // Either id suffices; a corpId of only whitespace counts as missing.
        Preconditions.checkArgument(this.bizId != null || StringUtils.isNotBlank(this.corpId), "bizId,corpId不能同时为空");
        // Checked after the id rule, so that message wins when both fail.
        Preconditions.checkArgument(StringUtils.isNotBlank(this.weworkUserId), "weworkUserId不能为空");
    }
}
