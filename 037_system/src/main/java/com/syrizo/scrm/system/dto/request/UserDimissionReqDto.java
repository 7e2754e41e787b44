/*
 * Names the leaving user by num, with an optional new name. validate only requires num to be
 * non-blank, so a blank name passes.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 员工离职: 原用户删除, 以同样的信息新建一个
 */
@Data
public class UserDimissionReqDto {

    /**
     * 用户编号
     */
    private String num;

    /**
     * 新用户的名称, 为空时沿用
     */
    private String name;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "用户编号不能为空");
    }
}
