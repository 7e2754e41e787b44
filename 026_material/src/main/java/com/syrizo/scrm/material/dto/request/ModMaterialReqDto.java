/*
 * Request to change the time window of a business record's materials. validate() checks the fields
 * in order and throws IllegalArgumentException on the first that fails.
 */
package com.syrizo.scrm.material.dto.request;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

/**
 * 修改素材请求参数
 *
 */
@Data
public class ModMaterialReqDto {

    // 业务id
    private Long fkId;

    // 业务类型
    private Integer fkType;

    // 开始时间
    private Date startTime;

    // 结束时间
    private Date endTime;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(fkId), "业务id不能为空");
        Preconditions.checkArgument(Objects.nonNull(fkType), "业务类型不能为空");
        Preconditions.checkArgument(Objects.nonNull(startTime), "开始时间不能为空");
        Preconditions.checkArgument(Objects.nonNull(endTime), "结束时间不能为空");
        // Both dates are checked for null first, so getTime() is never reached on a null. Equal
        // times fail, since the end must be strictly later than the start.
        Preconditions.checkArgument(endTime.getTime() > startTime.getTime(), "结束时间必须大于开始时间");
    }
}
