/*
 * Names a reminder to disable by its linked ID and business type.
 */
package com.syrizo.scrm.remind.dto.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class DisableRemindReqDto {

    /**
     * 关联ID
     */
    private Long fkId;

    /**
     * 业务类型
     */
    private Integer bizType;

    public DisableRemindReqDto() {
    }

    /**
     * This constructor checks nothing; validate must be called afterwards and throws
     * IllegalArgumentException when either value is null.
     */
    public DisableRemindReqDto(Long fkId, Integer bizType) {
        this.fkId = fkId;
        this.bizType = bizType;
    }

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(fkId), "关联ID不能为空");
        Preconditions.checkArgument(Objects.nonNull(bizType), "业务类型不能为空");
    }
}
