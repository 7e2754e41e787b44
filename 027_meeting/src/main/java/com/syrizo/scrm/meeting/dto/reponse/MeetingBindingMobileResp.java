/*
 * Pairs a mobile number with the Baijiacloud student user id it is bound to.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

/**
 * 手机号与其百家云学员用户
 */
@Data
public class MeetingBindingMobileResp {

    /**
     * 百家云用户 id
     */
    private String userId;

    private String mobile;
}
