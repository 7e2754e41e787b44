/*
 * Content for a radar H5 page: the visit record id to report back, the item itself, the add-friend
 * gate and the sharer card.
 */
package com.syrizo.scrm.radar.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 雷达页面（H5）的内容
 */
@Data
public class RadarClientInfoDto implements Serializable {

    /** 访问记录编号，上报时带回 */
    private String id;

    private Long bizId;

    private String title;

    private Integer type;

    private String url;

    /** 公众号文章的 html */
    private String content;

    /** 是否需先加好友 0 否 1 是 */
    private Integer isNeedAddFriend;

    /** 需加好友时的二维码 */
    private String qrcode;

    /** 是否展示分享者名片 0 否 1 是 */
    private Integer isShowShare;

    /**
     * Sharer card fields that go with isShowShare.
     */
    private String shareName;

    private String shareMobile;

    private String shareAvatar;

    private String shareQrcode;
}
