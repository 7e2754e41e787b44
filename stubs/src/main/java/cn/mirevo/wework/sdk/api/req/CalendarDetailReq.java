/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's oa/calendar/get. */
package cn.mirevo.wework.sdk.api.req;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class CalendarDetailReq {
    @JsonProperty("cal_id_list")
    private List<String> calIdList;
}
