/*
 * A refund reason of a business that is to be saved.
 */
package com.syrizo.scrm.common.dto;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 退款原因：status 1=保留/修改，0=删除；id为空表示新增
 */
@Data
public class RefundReasonDto {
    private Long id;
    private String name;
    private Integer status;
    private Long bizId;

    /**
     * Only the name is checked: a blank name throws IllegalArgumentException, and id and status
     * are not validated here.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "退款原因不能为空");
    }
}
