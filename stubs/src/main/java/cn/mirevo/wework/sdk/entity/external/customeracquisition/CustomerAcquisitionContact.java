/* Stand-in for the WeChat Work SDK (outside code): one customer who added a member through a customer-acquisition link. */
package cn.mirevo.wework.sdk.entity.external.customeracquisition;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CustomerAcquisitionContact {
    @JsonProperty("external_userid")
    private String externalUserId;
    @JsonProperty("userid")
    private String userId;
    /** 1: the customer has sent the member a message */
    @JsonProperty("chat_status")
    private Integer chatStatus;
    private String state;
}
