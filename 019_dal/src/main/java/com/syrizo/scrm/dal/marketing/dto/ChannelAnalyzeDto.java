/*
 * Holds the per-channel fission analysis counts. Both counts start at 0, so a channel with no data
 * still reports zeros.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.Data;

/**
 * 渠道分析：渠道的参与客户数、有效分享人数
 */
@Data
public class ChannelAnalyzeDto {
    /**
     * Channel the counts belong to.
     */
    private Long channelId;
    /** 参与客户数 */
    private Integer contactCount = 0;
    /** 有效分享人数 */
    private Integer effectShareCount = 0;

    public ChannelAnalyzeDto() {
    }

    /**
     * Starts a row for one channel with both counts at 0, ready to be added to.
     */
    public ChannelAnalyzeDto(Long channelId) {
        this.channelId = channelId;
    }
}
