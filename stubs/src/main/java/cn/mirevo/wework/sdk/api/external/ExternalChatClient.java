/* Stand-in for the WeChat Work SDK (outside code): the customer group chat client, calling WeChat's externalcontact/groupchat API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import cn.mirevo.wework.sdk.entity.external.groupchat.ChatDetailInfo;
import cn.mirevo.wework.sdk.entity.external.groupchat.ExternalGroupChatListResp;
import cn.mirevo.wework.sdk.enums.ChatStatusFilter;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class ExternalChatClient extends WeworkApiSupport {

    /** One page of the group chats owned by the given members. */
    public ExternalGroupChatListResp list(String corpId, ChatStatusFilter statusFilter, List<String> owners, String cursor, Integer limit) {
        Map<String, Object> body = new HashMap<>();
        body.put("status_filter", statusFilter.getValue());
        body.put("owner_filter", Collections.singletonMap("userid_list", owners));
        if (cursor != null) {
            body.put("cursor", cursor);
        }
        body.put("limit", limit);
        ExternalGroupChatListResp resp = postForCorp("/cgi-bin/externalcontact/groupchat/list", corpId, body, ExternalGroupChatListResp.class);
        if (resp.getNextCursor() != null && resp.getNextCursor().isEmpty()) {
            resp.setNextCursor(null);
        }
        return resp;
    }

    /** A group chat's details with its members and admins. */
    public ChatDetailInfo detail(String corpId, String chatId) {
        Map<String, Object> body = new HashMap<>();
        body.put("chat_id", chatId);
        body.put("need_name", 1);
        JsonNode answer = postForCorp("/cgi-bin/externalcontact/groupchat/get", corpId, body, JsonNode.class);
        return JacksonUtils.getInstance().convertValue(answer.path("group_chat"), ChatDetailInfo.class);
    }
}
