/* Stand-in for the WeChat Work SDK (outside code): the members in an app's visible range (agent/get allow_userinfos). */
package cn.mirevo.wework.sdk.entity.agent;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class AllowUserInfos {
    @JsonProperty("user")
    private List<AllowUser> userList;
}
