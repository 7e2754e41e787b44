/* Stand-in for the WeChat Work SDK (outside code): the customer message client; sends a new contact's welcome message (send_welcome_msg), creates a mass message (add_msg_template) and recalls one (cancel_groupmsg_send) through WeChat at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import cn.mirevo.wework.sdk.entity.ErrorCode;
import cn.mirevo.wework.sdk.entity.external.massmsg.MassMsgParams;
import cn.mirevo.wework.sdk.entity.external.massmsg.MassMsgResp;
import cn.mirevo.wework.sdk.entity.external.welcome.WelcomeMsg;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.Collections;
import org.springframework.stereotype.Component;

@Component
public class MassMsgPushClient extends WeworkApiSupport {

    /** Sends the welcome message of one add-contact event (its welcome code); a refused send throws WeworkException. */
    public void sendWelcomeMsg(String corpId, WelcomeMsg msg) {
        postForCorp("/cgi-bin/externalcontact/send_welcome_msg", corpId, msg, JsonNode.class);
    }

    /** Creates a mass message for a member to send; a refused one throws WeworkException (e.g. 41048 no contact can receive it). */
    public MassMsgResp massMsgSend(String corpId, MassMsgParams params) {
        return postForCorp("/cgi-bin/externalcontact/add_msg_template", corpId, params, MassMsgResp.class);
    }

    /** Recalls a mass message not yet sent by its member; a refused recall throws WeworkException. */
    public ErrorCode recallMsg(String corpId, String msgId) {
        return postForCorp("/cgi-bin/externalcontact/cancel_groupmsg_send", corpId, Collections.singletonMap("msgid", msgId), ErrorCode.class);
    }
}
