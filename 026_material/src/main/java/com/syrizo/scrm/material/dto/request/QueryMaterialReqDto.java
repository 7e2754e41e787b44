/*
 * Request to look up the materials of one business record by fkId and fkType.
 */
package com.syrizo.scrm.material.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

/**
 * 根据业务id查询素材请求参数
 *
 */
@Data
public class QueryMaterialReqDto {

    // 业务id
    private Long fkId;

    // 业务类型
    private Integer fkType;

    /**
     * Throws IllegalArgumentException if either key is null, before any lookup uses them.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(fkId), "业务id不能为空");
        Preconditions.checkArgument(Objects.nonNull(fkType), "业务类型不能为空");
    }
}
