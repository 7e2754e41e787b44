/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's oa/calendar/get. */
package cn.mirevo.wework.sdk.entity.calendar;

import cn.mirevo.wework.sdk.api.req.QyCalendar;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class CalendarDetailResp {
    @JsonProperty("calendar_list")
    private List<QyCalendar> calendarList;
}
