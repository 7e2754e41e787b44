/*
 * Holds the name and mobile that the customer center records for one live-room customer.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

/**
 * 直播间客户在客户中心的姓名和手机号
 */
@Data
public class MeetingCustomerInfoResp {

    private String name;

    private String mobile;
}
