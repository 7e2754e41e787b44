/*
 * Request holding a customer string and an auth mode code, with a check that the code is known.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.meeting.MeetingLiveDeliveryAuthMode;
import lombok.Data;

@Data
public class MeetingCustomerInfoReq {

    private String customerStr;

    private Integer authMode;

    public void validate(){
        // Null is tested first, so getByMode is never called with null; an unknown mode also fails
        // with IllegalArgumentException.
        Preconditions.checkArgument(authMode != null && MeetingLiveDeliveryAuthMode.getByMode(authMode) != null, "authMode为空或不存在");
    }
}
