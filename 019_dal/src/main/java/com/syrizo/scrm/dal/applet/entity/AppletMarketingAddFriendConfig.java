/*
 * Maps a row of applet_marketing_add_friend_config, which holds the add-friend remark, welcome
 * content and tag ids set for one channel of one material; Lombok generates its accessors.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 营销资料某渠道的加好友配置（标签、欢迎语为 JSON 文本）；每个资料和渠道一条
 */
@Table(name = "applet_marketing_add_friend_config")
@Getter
@Setter
public class AppletMarketingAddFriendConfig {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long materialId;

    /**
     * The channel id is a String, while materialId is the material's numeric id.
     */
    private String channelId;

    private String addFriendRemark;

    private String welcomeContent;

    private String tagIds;

    private Date createTime;

    private Long createBy;

    private Date updateTime;

    private Long updateBy;
}
