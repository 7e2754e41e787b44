/*
 * Request to add a list of materials to a business record (fkId with fkType) for a time window.
 * Callers run validate() before use; it throws IllegalArgumentException carrying the message of
 * the first rule that fails.
 */
package com.syrizo.scrm.material.dto.request;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

/**
 * 新增素材请求参数
 *
 */
@Data
public class AddMaterialReqDto {

    // 业务id
    private Long fkId;

    // 业务类型
    private Integer fkType;

    // 素材列表
    private List<MaterialReqDto> materialReqDtoList;

    // 开始时间
    private Date startTime;

    // 结束时间
    private Date endTime;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(fkId), "业务id不能为空");
        Preconditions.checkArgument(Objects.nonNull(fkType), "业务类型不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(materialReqDtoList), "素材列表不能为空");
        // Each item runs its own validate(), so one bad entry rejects the whole request before the
        // time checks run.
        for(MaterialReqDto materialReqDto : materialReqDtoList) {
            materialReqDto.validate();
        }
        Preconditions.checkArgument(Objects.nonNull(startTime), "开始时间不能为空");
        Preconditions.checkArgument(Objects.nonNull(endTime), "结束时间不能为空");
        // The end must be strictly later than the start: two times both at 1000 ms fail.
        Preconditions.checkArgument(endTime.getTime() > startTime.getTime(), "结束时间必须大于开始时间");
    }
}
