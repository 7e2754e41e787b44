/* Stand-in for the WeChat Work SDK (outside code): the body of groupchat/statistic (per owner; times in seconds). */
package cn.mirevo.wework.sdk.entity.external.statistic;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class GroupChatStatisticParam {
    @JsonProperty("day_begin_time")
    private Long dayBeginTime;
    @JsonProperty("day_end_time")
    private Long dayEndTime;
    @JsonProperty("owner_filter")
    private OwnerFilterParam ownerFilter;
}
