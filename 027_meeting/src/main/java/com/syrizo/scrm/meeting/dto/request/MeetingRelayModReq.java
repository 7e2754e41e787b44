/*
 * Request to change the relay link between a main room and a relay room. validate() requires both
 * room ids to be non-blank and does not check isEnable.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MeetingRelayModReq {

    private String roomId;

    private String relayRoomId;

    private Integer isEnable;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(roomId), "主房间Id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(relayRoomId), "主房间Id不能为空");
    }
}
