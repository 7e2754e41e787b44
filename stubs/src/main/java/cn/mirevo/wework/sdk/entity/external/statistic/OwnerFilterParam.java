/* Stand-in for the WeChat Work SDK (outside code): the owners groupchat/statistic is asked about. */
package cn.mirevo.wework.sdk.entity.external.statistic;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class OwnerFilterParam {
    @JsonProperty("userid_list")
    private List<String> userIdList;
}
