/*
 * Request to remove materials from a business record. validate() checks only that fkId and fkType
 * are set and throws IllegalArgumentException if either is null.
 */
package com.syrizo.scrm.material.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * 删除素材请求参数
 *
 */
@Data
public class DelMaterialReqDto {

    // 业务id
    private Long fkId;

    // 业务类型
    private Integer fkType;

    // 素材列表
    private List<MaterialReqDto> materialReqDtoList;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(fkId), "业务id不能为空");
        Preconditions.checkArgument(Objects.nonNull(fkType), "业务类型不能为空");
    }
}
