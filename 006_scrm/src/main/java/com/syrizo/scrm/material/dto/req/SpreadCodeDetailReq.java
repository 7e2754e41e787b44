/*
 * Adds a channel num to the base material request. Because callSuper is false, equals and hashCode
 * ignore the parent's fields.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class SpreadCodeDetailReq extends MaterialBaseReq {
    /**
     * 渠道num
     */
    private String channelId;

    @Override
    public void validateParams() {
        // The parent's checks run first, so their errors come before the channel id error.
        super.validateParams();
        Preconditions.checkArgument(StringUtils.isNotBlank(channelId), "渠道id不能为空");
    }
}
