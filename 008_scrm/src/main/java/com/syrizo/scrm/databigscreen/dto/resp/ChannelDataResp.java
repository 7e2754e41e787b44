/*
 * Carries one channel's statistics for a response row: a channel name plus four counts.
 */
package com.syrizo.scrm.databigscreen.dto.resp;

import lombok.Data;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Lombok generates the accessors; each count starts at zero, so an unset count reads 0, not null.
 */
@Data
public class ChannelDataResp {

    /**
     * 渠道名称
     */
    private String channelName;

    /**
     * 录入线索数
     */
    private Long leadsCount = NumberUtils.LONG_ZERO;

    /**
     * 跟进中人数
     */
    private Long followCount = NumberUtils.LONG_ZERO;

    /**
     * 加微数
     */
    private Long addWeworkCount = NumberUtils.LONG_ZERO;

    /**
     * 合同份数
     */
    private Long contractCount = NumberUtils.LONG_ZERO;
}
