/*
 * Request naming a school; validateParams rejects a missing schoolId.
 */
package com.syrizo.scrm.order.dto;

import com.google.common.base.Preconditions;
import lombok.Data;

@Data
public class PayChannelReq {
    private Long schoolId;

    public void validateParams() {
        // Throws IllegalArgumentException when schoolId is null.
        Preconditions.checkArgument(schoolId != null, "校区id不能为空");
    }
}
