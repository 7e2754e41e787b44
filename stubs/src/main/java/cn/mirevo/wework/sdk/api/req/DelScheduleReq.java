/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's oa/schedule/del. */
package cn.mirevo.wework.sdk.api.req;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class DelScheduleReq {
    @JsonProperty("schedule_id")
    private String scheduleId;
}
