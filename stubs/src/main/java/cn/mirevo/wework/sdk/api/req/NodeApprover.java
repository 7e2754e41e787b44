/* Stand-in for the WeChat Work SDK (outside code): one approval node of oa/applyevent. */
package cn.mirevo.wework.sdk.api.req;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Set;
import lombok.Data;

@Data
public class NodeApprover {
    /** 1: any one approver decides; 2: all must agree. */
    private Integer attr;
    @JsonProperty("userid")
    private Set<String> userId;
}
