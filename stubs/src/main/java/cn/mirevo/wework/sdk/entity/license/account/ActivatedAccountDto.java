/* Stand-in for the WeChat Work SDK (outside code): an activated licence account of list_actived_account. */
package cn.mirevo.wework.sdk.entity.license.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ActivatedAccountDto {
    @JsonProperty("userid")
    private String userId;
    private Integer type;
    @JsonProperty("expire_time")
    private Long expireTime;
    @JsonProperty("active_time")
    private Long activeTime;
}
