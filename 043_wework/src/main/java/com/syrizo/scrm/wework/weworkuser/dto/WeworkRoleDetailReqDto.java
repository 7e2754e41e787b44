/*
 * Request carrying one member's unique identifier for a role detail lookup. validateParams rejects
 * null, empty or whitespace-only identifiers.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 企微角色具体信息请求Dto
 *
 */
@Data
public class WeworkRoleDetailReqDto {

    /**
     * 成员唯一标识
     */
    private String weworkUserNum;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserNum), "成员唯一标识不能为空");

    }
}
