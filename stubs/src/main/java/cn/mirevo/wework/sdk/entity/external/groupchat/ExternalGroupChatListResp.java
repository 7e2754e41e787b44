/* Stand-in for the WeChat Work SDK (outside code): the answer of externalcontact/groupchat/list, one page of chats. */
package cn.mirevo.wework.sdk.entity.external.groupchat;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class ExternalGroupChatListResp {
    @JsonProperty("group_chat_list")
    private List<ChatSimpleInfo> groupChatList;
    @JsonProperty("next_cursor")
    private String nextCursor;
}
