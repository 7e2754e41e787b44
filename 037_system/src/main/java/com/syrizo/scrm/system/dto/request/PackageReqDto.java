/*
 * Carries the request to create or edit a feature package for a subsystem, and validateParams
 * throws an IllegalArgumentException with the matching message when the system id is null, the
 * package name is blank or no menu codes are given.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class PackageReqDto {

    /**
     * 子系统id
     */
    private Long systemId;
    /**
     * 功能集名称
     */
    private String packageName;
    /**
     * 是否app功能包
     */
    private Integer isAppPkg;
    /**
     * 菜单编码
     */
    private Set<String> menuCodes;
    /**
     * 描述
     */
    private String remark;

    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(systemId), "系统id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(packageName), "功能集名称不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(menuCodes), "菜单编码不能为空");
    }
}
