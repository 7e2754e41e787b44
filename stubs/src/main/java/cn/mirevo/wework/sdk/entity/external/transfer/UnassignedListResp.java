/* Stand-in for the WeChat Work SDK (outside code): one page of get_unassigned_list, with the cursor of the next page. */
package cn.mirevo.wework.sdk.entity.external.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class UnassignedListResp {
    @JsonProperty("errcode")
    private Integer errCode;
    @JsonProperty("errmsg")
    private String errMsg;
    private List<UnassignedCustomer> info;
    @JsonProperty("is_last")
    private Boolean isLast;
    @JsonProperty("next_cursor")
    private String nextCursor;
}
