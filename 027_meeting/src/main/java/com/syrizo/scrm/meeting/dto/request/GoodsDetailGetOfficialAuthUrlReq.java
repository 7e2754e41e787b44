/*
 * Holds the input for requesting an official authorization URL for a meeting; validate() throws
 * IllegalArgumentException when a required field is blank.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class GoodsDetailGetOfficialAuthUrlReq {

    /**
     * 会议房间号，与 meetingId 至少填写一个
     */
    private String roomId;

    /**
     * 会议 id，与 roomId 至少填写一个
     */
    private String meetingId;

    /**
     * 授权后的跳转地址
     */
    private String redirectUrl;

    /**
     * 用户的 userNumber
     */
    private String userNumber;

    /**
     * 用户在第三方的身份标识
     */
    private String customerStr;

    public void validate() {
        // Passes when either roomId or meetingId has non-whitespace text, and fails only when both
        // are null, empty or whitespace.
        Preconditions.checkArgument(!(StringUtils.isAllBlank(roomId, meetingId)), "roomId或meetingId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(redirectUrl), "redirectUrl不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(userNumber), "userNumber不能为空");
    }
}
