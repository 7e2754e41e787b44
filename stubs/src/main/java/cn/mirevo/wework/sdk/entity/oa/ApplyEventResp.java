/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's oa/applyevent. */
package cn.mirevo.wework.sdk.entity.oa;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ApplyEventResp {
    /** The approval's number. */
    @JsonProperty("sp_no")
    private String spNo;
}
