/*
 * Response for one meeting channel: ids, name, count, URL, QR code and timestamps.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

@Data
public class WeworkUserMeetinChannelRespDto {
    /**
     * A primitive, so it reads 0 when unset, unlike the nullable channelId.
     */
    private long meetingId;
    /**
     * 直播间渠道id
     */
    private Long channelId;

    /**
     * 直播间渠道名称
     */
    private String channelName;
    private int count;

    private String meetingUrl;

    private String qrcode;
    private Long createTime;
    private Long updateTime;

    private String paramNum;
}
