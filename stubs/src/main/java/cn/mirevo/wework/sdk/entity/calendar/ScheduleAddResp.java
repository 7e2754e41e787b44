/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's oa/schedule/add. */
package cn.mirevo.wework.sdk.entity.calendar;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ScheduleAddResp {
    @JsonProperty("schedule_id")
    private String scheduleId;
}
