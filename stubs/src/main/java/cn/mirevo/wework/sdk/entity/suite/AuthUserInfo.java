/* Stand-in for the WeChat Work SDK (outside code): the auth_user_info (the admin who authorized the suite). */
package cn.mirevo.wework.sdk.entity.suite;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AuthUserInfo {
    @JsonProperty("userid")
    private String userId;
    @JsonProperty("open_userid")
    private String openUserId;
    @JsonProperty("name")
    private String name;
    @JsonProperty("avatar")
    private String avatar;
}
