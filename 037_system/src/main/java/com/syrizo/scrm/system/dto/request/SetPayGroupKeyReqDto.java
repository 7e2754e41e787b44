/*
 * Sets the pay group key of an org unit. validateParams requires the id and rewrites a null, empty
 * or whitespace key to an empty string, so calling it changes the object.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SetPayGroupKeyReqDto {

    /**
     * 组织架构id
     */
    private Long id;

    /**
     * 支付分组key
     */
    private String payGroupKey;
    /**
     * 网校id
     */
    private Long netSchoolId;

    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(id), "组织架构id不能为空");
        if (StringUtils.isBlank(payGroupKey)) {
            payGroupKey = "";
        }
    }
}
