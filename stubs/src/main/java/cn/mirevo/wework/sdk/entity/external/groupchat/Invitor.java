/* Stand-in for the WeChat Work SDK (outside code): the member who invited a group chat member. */
package cn.mirevo.wework.sdk.entity.external.groupchat;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class Invitor {
    @JsonProperty("userid")
    private String userId;
}
