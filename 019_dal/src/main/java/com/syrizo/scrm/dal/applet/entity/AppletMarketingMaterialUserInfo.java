/*
 * Maps a row of applet_marketing_material_user_info, one applet user's record for a material. It
 * holds scan, browse and add-friend flags, the wework user and QR code, the channel and promoting
 * staff, and the latest auth status.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "applet_marketing_material_user_info")
public class AppletMarketingMaterialUserInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Date addFriendTime;
    private Long bizId;
    private Date createTime;
    private Integer isAddFriend;
    private Integer isDeleted;
    /**
     * This refers to the material by num, not by the numeric id that the file and tag rows use.
     */
    private String materialNum;
    private String num;
    private String openId;
    private String qrcodeState;
    private Date updateTime;
    private String weworkQrcode;
    private String weworkUserId;
    private String weworkUserName;
    private String channelId;
    private String spreadChannelStaffUserDeptName;
    private String spreadChannelStaffUserName;
    private String unionId;

    private Integer isScan;

    private Integer isBrowse;

    private String spreadChannelStaffUserId;

    private Integer latestAuthStatus;
}
