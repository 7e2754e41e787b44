/*
 * Request that holds a merchant's business id, corp id, corp name and phone for the partner
 * platform, with a check on all of them.
 */
package com.syrizo.scrm.biz.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 商户在合作方平台的账号：查询或绑定
 */
@Data
public class PartnerReqDto {

    private Long bizId;

    private String corpId;

    /** 企业名称 */
    private String name;

    private String phone;

    /**
     * All four fields are required: bizId must be non-null and the three strings non-blank, so
     * whitespace-only input fails with IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "企业名称不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(phone), "手机号不能为空");
    }
}
