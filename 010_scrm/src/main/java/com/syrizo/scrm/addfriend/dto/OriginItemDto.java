/*
 * Describes one new-friend source with a type, a name and an optional plan channel id, and checks
 * that the id is present when it is required.
 */
package com.syrizo.scrm.addfriend.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 新好友来源：1 自然流量；2 活码渠道（planChannelId 为编码后的 活码id-渠道id）；3 成员专属二维码
 */
@Data
public class OriginItemDto {

    private Integer type;

    private String name;

    private String planChannelId;

    public void checkParams() {
        // type is unboxed only after null is ruled out; a null type or any type other than 2 skips
        // the check.
        if (type != null && type == 2) {
            // isNotBlank rejects null, empty and whitespace-only ids, and Preconditions throws
            // IllegalArgumentException with the message.
            Preconditions.checkArgument(StringUtils.isNotBlank(planChannelId), "planChannelId不能为空");
        }
    }
}
