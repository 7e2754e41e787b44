/* Stand-in for the WeChat Work SDK (outside code): a calendar of WeChat's oa/calendar API (added, or as oa/calendar/get answers it). */
package cn.mirevo.wework.sdk.api.req;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class QyCalendar {
    @JsonProperty("cal_id")
    private String calId;
    /** the member (userid) who owns the calendar */
    private String organizer;
    private Integer readonly;
    @JsonProperty("set_as_default")
    private Integer setAsDefault;
    private String summary;
    /** RGB, e.g. #FF3030 */
    private String color;
    private String description;
}
