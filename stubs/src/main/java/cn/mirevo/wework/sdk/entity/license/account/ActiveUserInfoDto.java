/* Stand-in for the WeChat Work SDK (outside code): one active code of a member in get_active_info_by_user. */
package cn.mirevo.wework.sdk.entity.license.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ActiveUserInfoDto {
    @JsonProperty("active_code")
    private String activeCode;
    private Integer type;
    @JsonProperty("userid")
    private String userId;
    @JsonProperty("active_time")
    private Long activeTime;
    @JsonProperty("expire_time")
    private Long expireTime;
}
