/*
 * Serializable bundle of the parameters a meeting link carries: the meeting and its type, the
 * group-send task, the inviting employee, the target and its type, a channel, and optional app
 * user identity fields. The six-argument constructor fills the link fields, and validateParams
 * checks the four of them that must be present.
 */
package com.syrizo.scrm.common.service.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.MeetingType;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;

/**
 * 直播链接参数（加密后以 customstr 传递）
 */
@Data
@NoArgsConstructor
public class MeetingParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long meetingId;

    /** MeetingType, 默认外部培训 */
    private Integer meetingType = MeetingType.EXTERNAL_MEETING.getValue();

    private String groupSendNum;

    /** 邀请员工编号 */
    private String weworkUserNum;

    /** 邀请员工id */
    private Long userId;

    /** 客户id */
    private String targetId;

    /** 接收者类型 */
    private Integer type;

    private Long channelId;

    private String appId;

    private String openId;

    private String unionId;

    private String userName;

    private Long userNumber;

    /**
     * Sets six fields only; meetingType keeps its EXTERNAL_MEETING default, and userId, appId,
     * openId, unionId, userName and userNumber stay null.
     */
    public MeetingParams(Long meetingId, String groupSendNum, String weworkUserNum, String targetId, Integer type, Long channelId) {
        this.meetingId = meetingId;
        this.groupSendNum = groupSendNum;
        this.weworkUserNum = weworkUserNum;
        this.targetId = targetId;
        this.type = type;
        this.channelId = channelId;
    }

    /**
     * 外部培训的邀请参数校验
     */
    public void validateParams() {
        // Checks run in this order and stop at the first failure, so the message names only the
        // first missing value; type is checked for null but not for range, and targetId and
        // channelId are not checked.
        Preconditions.checkArgument(meetingId != null, "meetingId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(groupSendNum), "groupSendNum不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserNum), "weworkUserNum不能为空");
        Preconditions.checkArgument(type != null, "type不能为空");
    }
}
