/* Stand-in for the WeChat Work SDK (outside code): the customer message client; sends a new contact's welcome message through WeChat's send_welcome_msg at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import cn.mirevo.wework.sdk.entity.external.welcome.WelcomeMsg;
import com.fasterxml.jackson.databind.JsonNode;
import org.springframework.stereotype.Component;

@Component
public class MassMsgPushClient extends WeworkApiSupport {

    /** Sends the welcome message of one add-contact event (its welcome code); a refused send throws WeworkException. */
    public void sendWelcomeMsg(String corpId, WelcomeMsg msg) {
        postForCorp("/cgi-bin/externalcontact/send_welcome_msg", corpId, msg, JsonNode.class);
    }
}
