/* Stand-in for the WeChat Work SDK (outside code): one chat of groupchat/transfer's failed_chat_list. */
package cn.mirevo.wework.sdk.entity.external.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class TransferGroupChatFailMsg {
    @JsonProperty("chat_id")
    private String chatId;
    @JsonProperty("errcode")
    private Integer errCode;
    @JsonProperty("errmsg")
    private String errMsg;
}
