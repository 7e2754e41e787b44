/* Stand-in for the WeChat Work SDK (outside code): the JS-SDK tickets of a corp and of its app. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.Ticket;
import java.util.Collections;
import org.springframework.stereotype.Component;

@Component
public class JsSdkApi extends WeworkApiSupport {

    public Ticket getJsapiTicket(String accessToken) {
        return get("/cgi-bin/get_jsapi_ticket?access_token={token}", Collections.singletonMap("token", accessToken), Ticket.class);
    }

    public Ticket getAgentTicket(String accessToken) {
        return get("/cgi-bin/ticket/get?access_token={token}&type=agent_config", Collections.singletonMap("token", accessToken), Ticket.class);
    }
}
