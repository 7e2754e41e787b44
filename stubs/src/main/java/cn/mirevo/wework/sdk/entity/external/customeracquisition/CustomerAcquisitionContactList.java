/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's customer_acquisition/customer, one page of a link's customers. */
package cn.mirevo.wework.sdk.entity.external.customeracquisition;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class CustomerAcquisitionContactList {
    @JsonProperty("errcode")
    private Integer errCode;
    @JsonProperty("errmsg")
    private String errMsg;
    @JsonProperty("customer_list")
    private List<CustomerAcquisitionContact> customerList;
    /** empty on the last page */
    @JsonProperty("next_cursor")
    private String nextCursor;
}
