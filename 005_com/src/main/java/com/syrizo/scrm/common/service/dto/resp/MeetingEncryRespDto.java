/*
 * Serializable result carrying meeting invitation parameters together with their encrypted form;
 * it can be built empty or copied from a MeetingParams.
 */
package com.syrizo.scrm.common.service.dto.resp;

import com.syrizo.scrm.common.service.dto.MeetingParams;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 直播参数加密结果
 */
@Data
@NoArgsConstructor
public class MeetingEncryRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long meetingId;

    /** 群发任务编号 */
    private String groupSendNum;

    /** 邀请员工编号 */
    private String weworkUserNum;

    private String targetId;

    private Long channelId;

    private String encryParam;

    /**
     * Copies meetingId, groupSendNum, weworkUserNum, targetId and channelId from params and leaves
     * encryParam null until it is set separately; a null params throws NullPointerException.
     */
    public MeetingEncryRespDto(MeetingParams params) {
        this.meetingId = params.getMeetingId();
        this.groupSendNum = params.getGroupSendNum();
        this.weworkUserNum = params.getWeworkUserNum();
        this.targetId = params.getTargetId();
        this.channelId = params.getChannelId();
    }
}
