/*
 * List-view row summarising one group invite: its room and user names as strings, its send and
 * join counters, and its creator and creation time.
 */
package com.syrizo.scrm.groupinvite.dto.resp;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class GroupInviteListResp {
    private String id;
    private String name;
    private List<String> weworkRoomList;
    private List<String> weworkUserList;

    /**
     * The counters are boxed Integers, so null means a value was never set.
     */
    private Integer noSendCount;
    private Integer planCount;
    private Integer sendCount;
    private Integer joinCount;

    private Date createTime;
    private String creatorName;
}
