/* Stand-in for the WeChat Work SDK (outside code): the body of get_user_behavior_data (times in seconds). */
package cn.mirevo.wework.sdk.entity.external.statistic;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class UserBehaviorParams {
    @JsonProperty("userid")
    private List<String> userIds;
    @JsonProperty("start_time")
    private Long startTime;
    @JsonProperty("end_time")
    private Long endTime;
}
