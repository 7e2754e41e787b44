package com.syrizo.scrm.marketing.dto;

import lombok.Data;

/**
 * 按渠道配置的加好友备注和欢迎语
 */
@Data
public class ChannelWelcomeConfigDto {
    /** 渠道编号 */
    private String channelId;

    /** 自动加好友备注 */
    private String addFriendRemark;

    /** 加好友欢迎语 */
    private FriendWelcomeDto addFriendWelcome;
}
