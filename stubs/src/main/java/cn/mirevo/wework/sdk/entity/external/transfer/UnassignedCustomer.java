/* Stand-in for the WeChat Work SDK (outside code): one customer of a resigned member still waiting to be assigned (get_unassigned_list). */
package cn.mirevo.wework.sdk.entity.external.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class UnassignedCustomer {
    @JsonProperty("handover_userid")
    private String handoverUserId;
    @JsonProperty("external_userid")
    private String externalUserId;
    @JsonProperty("dimission_time")
    private Long dimissionTime;
}
