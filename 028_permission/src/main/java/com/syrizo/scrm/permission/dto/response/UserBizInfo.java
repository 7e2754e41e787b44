/*
 * One merchant that a phone number belongs to, with the merchant id, corp id, merchant name and
 * user number, plus a check of the two ids.
 */
package com.syrizo.scrm.permission.dto.response;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 手机号所在的一个商家
 */
@Data
public class UserBizInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bizId;

    private String corpId;

    /**
     * 商家名称
     */
    private String name;

    /**
     * 用户编号(user.num)
     */
    private String userId;

    /**
     * Throws IllegalArgumentException through Guava checkArgument when bizId is null or corpId is
     * null, empty or whitespace; name and userId are not checked.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(this.bizId), "商家id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.corpId), "企业id不能为空");
    }
}
