/* Stand-in for the WeChat Work SDK (outside code): a customer group chat as externalcontact/groupchat/list lists it. */
package cn.mirevo.wework.sdk.entity.external.groupchat;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ChatSimpleInfo {
    @JsonProperty("chat_id")
    private String chatId;
    private Integer status;
}
