/*
 * Request to add relay entries to a meeting. validate() requires the meeting id, replaces a
 * missing relay list with an empty one and lets each entry validate itself.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

@Data
public class MeetingRelayAddReq {

    private Long meetingId;

    private List<RelayListDto> relayList;

    public void validate() {
        Preconditions.checkArgument(meetingId != null, "会议Id不能为空");
        if (relayList == null) {
            // Replacing null lets later code iterate relayList without a null check; an empty list
            // simply skips the loop.
            relayList = Lists.newArrayList();
        }
        if (CollectionUtils.isNotEmpty(relayList)) {
            for (RelayListDto dto : relayList) {
                dto.validate();
            }
        }
    }
}
