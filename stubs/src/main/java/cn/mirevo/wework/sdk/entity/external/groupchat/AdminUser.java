/* Stand-in for the WeChat Work SDK (outside code): an admin of a customer group chat, as externalcontact/groupchat/get lists it. */
package cn.mirevo.wework.sdk.entity.external.groupchat;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AdminUser {
    @JsonProperty("userid")
    private String userId;
}
