/*
 * Maps one meeting_share_channel_record row: a link a member made for a meeting through a channel,
 * with its URL, QR code, avatar, fill words, download flag and status. @Data generates accessors
 * and equality.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 成员为会议按渠道生成的邀约链接；num 与 param_encry.num 相同
 */
@Data
@Table(name = "meeting_share_channel_record")
public class MeetingShareChannelRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long meetingId;

    /**
     * The channel the link was built for; join logs record channelId, and MeetingJoinQuitLogMapper
     * counts joins per channel.
     */
    private Long channelId;

    private String weworkUserNum;

    private String channelUrl;

    private String channelQrcodeUrl;

    private String avatarUrl;

    private String fillWords;

    /**
     * A flag for whether the link material was downloaded, separate from status.
     */
    private Integer isDownload;

    private Integer status;

    private Date createTime;

    private Date updateTime;
}
