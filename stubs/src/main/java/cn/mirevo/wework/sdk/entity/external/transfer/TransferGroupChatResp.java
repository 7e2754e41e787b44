/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's groupchat/transfer. */
package cn.mirevo.wework.sdk.entity.external.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class TransferGroupChatResp {
    @JsonProperty("errcode")
    private Integer errCode;
    @JsonProperty("errmsg")
    private String errMsg;
    /** The chats that were not transferred; the others were. */
    @JsonProperty("failed_chat_list")
    private List<TransferGroupChatFailMsg> failedChatList;
}
