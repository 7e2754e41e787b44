/*
 * Holds one version id, and validateParams throws IllegalArgumentException with its message when
 * the id is null.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

@Data
public class VersionReqDto {

    private Long versionId;

    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(versionId), "版本id不能为空");
    }
}
