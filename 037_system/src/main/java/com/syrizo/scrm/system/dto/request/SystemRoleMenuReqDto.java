/*
 * Assigns menu codes to a built-in role type: baseValidate checks only the type, and
 * validateParams also requires a non-empty menu code list.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.SystemRoleEnum;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class SystemRoleMenuReqDto {
    /**
     * 内置角色类型，SystemRoleEnum
     */
    private Integer type;

    /**
     * 菜单编码
     */
    private List<String> menuCodes;


    public void baseValidate() {
        // A null type is rejected before SystemRoleEnum.get is called, so an unknown value fails
        // with its own message.
        Preconditions.checkArgument(Objects.nonNull(type), "内置角色类型不能为空");
        Preconditions.checkArgument(Objects.nonNull(SystemRoleEnum.get(type)), "内置角色类型值不合法");
    }

    public void validateParams() {
        baseValidate();

        Preconditions.checkArgument(CollectionUtils.isNotEmpty(menuCodes), "菜单编码不能为空");
    }
}
