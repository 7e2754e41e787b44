package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

/**
 * 一个成员在会议中的提醒和参会人数
 */
@Data
public class JoinMeetingDetailByMemberRespDto {

    /**
     * 预计提醒人数
     */
    private Integer predictRemindNum;

    /**
     * 实际提醒人数
     */
    private Integer realRemindNum;

    /**
     * 入会次数
     */
    private Integer joinMeetingNum;

    /**
     * 未入会人数
     */
    private Integer unJoinMeetingNum;
}
