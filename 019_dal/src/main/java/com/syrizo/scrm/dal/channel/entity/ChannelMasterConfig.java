/*
 * Table row in channel_master_config tying a channel (channelId, within bizId) to a config string
 * and a qrcode string, with getters and setters only.
 */
package com.syrizo.scrm.dal.channel.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 渠道的主配置与二维码
 */
@Table(name = "channel_master_config")
@Getter
@Setter
public class ChannelMasterConfig {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long channelId;

    private String config;

    private String qrcode;
}
