/* Stand-in for the WeChat Work SDK (outside code): a customer-acquisition link as WeChat answers it. */
package cn.mirevo.wework.sdk.entity.external.customeracquisition;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CustomerAcquisitionLink {
    @JsonProperty("link_id")
    private String linkId;
    @JsonProperty("link_name")
    private String linkName;
    private String url;
    @JsonProperty("create_time")
    private Long createTime;
}
