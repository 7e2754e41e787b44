/* Stand-in for the WeChat Work SDK (outside code): the chat-archive (msgaudit) client, calling WeChat's msgaudit API at qyapi.api.url with the token it is handed. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.chat.PermitUserDto;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class FinanceApi extends WeworkApiSupport {

    /** The members whose chats are archived; type 1 office, 2 service, 3 both, null all. */
    public PermitUserDto getPermitUserList(String accessToken, Integer type) {
        Map<String, Object> body = new HashMap<>();
        if (type != null) {
            body.put("type", type);
        }
        return post("/cgi-bin/msgaudit/get_permit_user_list?access_token={token}",
                Collections.singletonMap("token", accessToken), body, PermitUserDto.class);
    }
}
