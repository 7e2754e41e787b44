/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's oa/calendar/add. */
package cn.mirevo.wework.sdk.entity.calendar;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CalendarAddResp {
    @JsonProperty("cal_id")
    private String calId;
}
