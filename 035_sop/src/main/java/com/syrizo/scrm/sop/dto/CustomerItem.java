/*
 * Holds one customer's id and type; validate() rejects a blank id or a null type.
 */
package com.syrizo.scrm.sop.dto;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CustomerItem {
    // 客户id
    private String customerId;
    // 客户类型
    private Integer customerType;

    /**
     * Checks run in order, so a blank id is reported before a null type.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(customerId), "customerId is null or empty");
        Preconditions.checkArgument(Objects.nonNull(customerType), "customerType is null");
    }
}
