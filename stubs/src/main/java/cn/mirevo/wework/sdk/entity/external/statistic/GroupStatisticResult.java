/* Stand-in for the WeChat Work SDK (outside code): the answer of groupchat/statistic. */
package cn.mirevo.wework.sdk.entity.external.statistic;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class GroupStatisticResult {
    private Integer total;
    @JsonProperty("next_offset")
    private Integer nextOffset;
    private List<GroupStatisticItem> items;
}
