/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's customer_acquisition/create_link. */
package cn.mirevo.wework.sdk.entity.external.customeracquisition;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CustomerAcquisitionLinkResp {
    @JsonProperty("errcode")
    private Integer errCode;
    @JsonProperty("errmsg")
    private String errMsg;
    private CustomerAcquisitionLink link;
}
