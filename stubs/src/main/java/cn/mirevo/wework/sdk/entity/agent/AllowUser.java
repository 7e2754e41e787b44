/* Stand-in for the WeChat Work SDK (outside code): a member in an app's visible range (agent/get allow_userinfos.user). */
package cn.mirevo.wework.sdk.entity.agent;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AllowUser {
    @JsonProperty("userid")
    private String userId;
}
