/* Stand-in for the WeChat Work SDK (outside code): the departments in an app's visible range (agent/get allow_partys). */
package cn.mirevo.wework.sdk.entity.agent;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class AllowPartys {
    @JsonProperty("partyid")
    private List<Integer> partyIdList;
}
