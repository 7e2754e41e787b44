/*
 * Request for editing a business customer's type, account count, expiry and packages, validated
 * before use.
 */
package com.syrizo.scrm.biz.dto.request;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * 编辑商户：类型、账号数、到期日和套餐
 */
@Data
public class BizEditReqDto {

    /** 商户 id */
    private Long id;

    private Integer type;

    /** 账号数，类型 1 时为空或不大于 0 则取默认值 */
    private Integer numCount;

    private Date expireDate;

    /** 套餐 id */
    private List<Long> pkgIds;

    /**
     * Only id and type are required; numCount, expireDate and pkgIds may be null and still pass.
     * Each failure throws IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(id), "商户ID不能为空");
        Preconditions.checkArgument(Objects.nonNull(type), "商户类型不能为空");
    }
}
