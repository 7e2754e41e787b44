// Stand-in for WeChat Work's server API (customer mass messages: add_msg_template, cancel_groupmsg_send); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class WeWorkGroupMsg {
    /** msgid to the mass message as posted, with "corpid" and "cancelled" added. */
    static final Map<String, ObjectNode> MSGS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/externalcontact/add_msg_template", ex -> WeWorkContacts.withCorp(ex, corpId -> add(ex, corpId)));
        routes.put("/cgi-bin/externalcontact/cancel_groupmsg_send", ex -> WeWorkContacts.withCorp(ex, corpId -> cancel(ex, corpId)));
        // For tests: a mass message as posted.
        routes.put("/stub/wework/groupmsg", ex -> {
            ObjectNode msg = MSGS.get(WeChat.query(ex, "msgid"));
            WeChat.ok(ex, msg == null ? "{}" : msg.toString());
        });
    }

    /** A single chat message needs customers (41048 without), a group one a sender; each gets a new msgid. */
    static void add(HttpExchange ex, String corpId) throws IOException {
        JsonNode body = StubServer.json(ex);
        boolean group = "group".equals(body.path("chat_type").asText("single"));
        if (!group && body.path("external_userid").size() == 0) {
            WeChat.error(ex, 41048, "no external contact can receive the message");
            return;
        }
        if (group && body.path("sender").asText().isEmpty()) {
            WeChat.error(ex, 40003, "invalid sender");
            return;
        }
        String msgId = "msg" + Long.toHexString(WeWork.SEQ.incrementAndGet());
        ObjectNode msg = ((ObjectNode) body.deepCopy()).put("corpid", corpId).put("cancelled", false);
        MSGS.put(msgId, msg);
        // fail_list is always empty in this stub, while the real service lists the customers the
        // message cannot reach.
        WeChat.ok(ex, WeWorkContacts.ok().put("msgid", msgId)
                .set("fail_list", StubServer.JSON.createArrayNode()).toString());
    }

    /** Cancels one of the corp's mass messages. */
    static void cancel(HttpExchange ex, String corpId) throws IOException {
        ObjectNode msg = MSGS.get(StubServer.json(ex).path("msgid").asText());
        if (msg == null || !corpId.equals(msg.path("corpid").asText())) {
            WeChat.error(ex, 41063, "invalid msgid");
        } else {
            msg.put("cancelled", true);
            WeChat.ok(ex, WeWorkContacts.ok().toString());
        }
    }
}
