/*
 * Holds a stored message's unique id; validate throws IllegalArgumentException when the id is null
 * or blank.
 */
package com.syrizo.scrm.vip.dto.message;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 已入库消息的id记录，用于消息去重
 */
@Data
public class WeworkMessageIndex {
    private String uniqueId;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(uniqueId), "uniqueId not null");
    }
}
