/*
 * Request for modifying a net-school role. validateParams checks a non-blank roleName and a
 * non-null userId.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 网校修改角色
 */
@Data
public class NetSchoolRoleModReqDto {

    private String roleName;

    private String description;

    /**
     * 操作人的网校用户id
     */
    private Integer userId;

    /**
     * A blank or whitespace-only roleName fails StringUtils.isNotBlank.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(roleName), "角色名称不能为空");
        Preconditions.checkArgument(Objects.nonNull(userId), "操作人不能为空");
    }
}
