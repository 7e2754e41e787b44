/*
 * Holds the channel id and name that queryChannelInfo returns for one contact.
 */
package com.syrizo.scrm.dal.contactAnalyse.dto;

import lombok.Data;

/**
 * 客户加好友时的渠道：渠道编号和名称
 */
@Data
public class ChannelInfo {
    private String channelId;
    private String channelName;
}
