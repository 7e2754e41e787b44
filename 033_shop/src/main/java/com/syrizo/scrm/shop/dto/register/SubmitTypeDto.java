/*
 * Request choosing how to open the shop; validate accepts any code defined in RegisterType, so 2
 * passes while 9 or null throws IllegalArgumentException.
 */
package com.syrizo.scrm.shop.dto.register;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.shop.enums.RegisterType;
import lombok.Data;

/**
 * 选择开店方式
 */
@Data
public class SubmitTypeDto {
    private Integer type;

    public void validate() {
        Preconditions.checkArgument(type != null && RegisterType.isExistByType(type), "type为空或不存在");
    }
}
