/*
 * Holds one forward count for a member number and customer id pair.
 */
package com.syrizo.scrm.dal.meeting.dto;

import lombok.Data;

/**
 * 成员邀约的客户在会议中的转发次数(按成员编号 + 客户 id 归并)
 */
@Data
public class MeetingForwardInfo {
    private String weworkUserNum;

    private String contactId;

    private Integer count;
}
