/*
 * Holds a version id and its selected menu codes, and validateParams rejects input with either one
 * missing.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class VersionMenuReqDto {

    private Long versionId;

    // 版本选中菜单
    private Set<String> menuCodes;

    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(versionId), "版本id不能为空");
        // isNotEmpty is false for a null set and for an empty set, so both throw
        // IllegalArgumentException.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(menuCodes), "菜单编码不能为空");

    }
}
