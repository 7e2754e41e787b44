/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's customer_acquisition/create_link and update_link. */
package cn.mirevo.wework.sdk.entity.external.customeracquisition;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CustomerAcquisitionLinkReq {
    /** set for update_link */
    @JsonProperty("link_id")
    private String linkId;
    @JsonProperty("link_name")
    private String linkName;
    private CustomerAcquisitionRange range;
    @JsonProperty("skip_verify")
    private Boolean skipVerify;
}
