/* Stand-in for the WeChat Work SDK (outside code): a schedule of WeChat's oa/schedule API; times in epoch seconds. */
package cn.mirevo.wework.sdk.api.req;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class Schedule {
    private String organizer;
    @JsonProperty("start_time")
    private Integer startTime;
    @JsonProperty("end_time")
    private Integer endTime;
    private List<Attendee> attendees;
    private String summary;
    private String description;
    @JsonProperty("cal_id")
    private String calId;
}
