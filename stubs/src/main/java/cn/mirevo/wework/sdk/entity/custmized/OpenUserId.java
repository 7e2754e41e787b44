/* Stand-in for the WeChat Work SDK (outside code): one pair of batch/userid_to_openuserid, a member's userid and open_userid. */
package cn.mirevo.wework.sdk.entity.custmized;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class OpenUserId {
    @JsonProperty("userid")
    private String userId;
    @JsonProperty("open_userid")
    private String openUserId;
}
