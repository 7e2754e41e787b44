/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's transfer_customer and resigned/transfer_customer. */
package cn.mirevo.wework.sdk.entity.external.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class TransferCustomerParams {
    @JsonProperty("handover_userid")
    private String handoverUserId;
    @JsonProperty("takeover_userid")
    private String takeoverUserId;
    @JsonProperty("external_userid")
    private List<String> externalUserIdList;
    /** Sent to the customer once the takeover is done (in-job transfers only). */
    @JsonProperty("transfer_success_msg")
    private String transferSuccessMsg;
}
