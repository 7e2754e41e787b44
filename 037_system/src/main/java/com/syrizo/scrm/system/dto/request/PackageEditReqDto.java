/*
 * Package edit request adding packageId to the inherited package fields.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

@Data
public class PackageEditReqDto extends PackageReqDto{

    private Long packageId;

    @Override
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(packageId),"id不能为空");
    }
}
