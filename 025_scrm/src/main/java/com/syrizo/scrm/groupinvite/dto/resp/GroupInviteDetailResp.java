/*
 * Detail response for one group invite: its name, plan, send and join counts, message content, and
 * the users and rooms involved; Lombok @Data supplies the accessors.
 */
package com.syrizo.scrm.groupinvite.dto.resp;

import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.groupinvite.dto.GroupInviteContentDto;
import lombok.Data;

import java.util.List;

@Data
public class GroupInviteDetailResp {
    private String name;
    /**
     * These counts are boxed Integers, so they stay null until set rather than defaulting to zero.
     */
    private Integer planCount;
    private Integer sendCount;
    private Integer joinCount;
    private Integer weworkUserSendCount;
    private GroupInviteContentDto context;
    private List<StrIdAndNameDto> weworkUserList;
    private List<GroupInviteRoomResp> weworkRoomList;
}
