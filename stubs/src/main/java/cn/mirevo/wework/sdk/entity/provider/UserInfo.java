/* Stand-in for the WeChat Work SDK (outside code): the member of get_login_info. */
package cn.mirevo.wework.sdk.entity.provider;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class UserInfo {
    @JsonProperty("userid")
    private String userId;
    @JsonProperty("open_userid")
    private String openUserId;
    private String name;
    private String avatar;
}
