/*
 * Reports whether a meeting payment succeeded, with its payment data; paySuccess defaults to
 * false.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.syrizo.scrm.meeting.dto.request.MeetingPayDataDto;
import lombok.Data;

@Data
public class MeetingPayResp {

    private boolean paySuccess;

    private MeetingPayDataDto payData;


}
