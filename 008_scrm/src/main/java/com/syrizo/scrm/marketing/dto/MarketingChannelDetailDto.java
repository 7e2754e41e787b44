package com.syrizo.scrm.marketing.dto;

import lombok.Data;

/**
 * MarketingChannelDetailDto
 * 渠道活详情管理
 *
 */
@Data
public class MarketingChannelDetailDto {
    /**
     * 渠道活码的主键id
     */
    private String id;
    /**
     * 渠道活码的业务id
     */
    private String channelId;
    /**
     * 渠道活码名称
     */
    private String channelName;
    /**
     * 短链接
     */
    private String shortUrl;
    /**
     * 打开渠道的次数
     */
    private Integer pv;
    /**
     * 打开渠道的人数
     */
    private Integer uv;
    /**
     * 新增好友数量
     */
    private Integer addFriendsCount;
    /**
     * 是否删除
     */
    private Integer isDeleted;
    /**
     * 活码类型
     */
    private Integer qrcodeType;

}
