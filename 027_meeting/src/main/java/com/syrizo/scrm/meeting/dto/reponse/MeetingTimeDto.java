/*
 * Records, for one bjyNumber, the first join time, the last quit time and a total duration.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.Date;
import lombok.Data;

@Data
public class MeetingTimeDto {

    private String bjyNumber;

    private Date firstJoinTime;

    private Date lastQuitTime;

    private Integer totalDuration;
}
