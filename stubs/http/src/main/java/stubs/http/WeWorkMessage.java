// Stand-in for WeChat Work's app message API (message/send); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps every app message it accepts, with the corp its access token was issued to; tests read them back from
 * /stub/wework/agent_messages?corpid= (oldest first).
 */
class WeWorkMessage {
    /** Accepted messages as sent, each with "corpid" and "msgid" added. */
    static final List<ObjectNode> MESSAGES = new ArrayList<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/message/send", WeWorkMessage::send);
        routes.put("/stub/wework/agent_messages", ex -> {
            String corpId = WeChat.query(ex, "corpid");
            ArrayNode list = StubServer.JSON.createArrayNode();
            synchronized (MESSAGES) {
                MESSAGES.stream().filter(m -> corpId == null || corpId.equals(m.path("corpid").asText())).forEach(list::add);
            }
            WeChat.ok(ex, list.toString());
        });
    }

    /** A text message needs text.content, a news message 1 to 8 articles with a title each. */
    static void send(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        JsonNode body = StubServer.json(ex);
        String type = body.path("msgtype").asText("");
        if (!body.path("agentid").canConvertToInt() || body.path("agentid").asInt() <= 0) {
            WeChat.error(ex, 40056, "invalid agentid");
            return;
        }
        if (body.path("touser").asText("").trim().isEmpty() && body.path("toparty").asText("").isEmpty()
                && body.path("totag").asText("").isEmpty()) {
            WeChat.error(ex, 40003, "invalid touser");
            return;
        }
        if ("text".equals(type)) {
            if (body.path("text").path("content").asText("").isEmpty()) {
                WeChat.error(ex, 44004, "empty content");
                return;
            }
        } else if ("news".equals(type)) {
            JsonNode articles = body.path("news").path("articles");
            if (!articles.isArray() || articles.size() == 0 || articles.size() > 8) {
                WeChat.error(ex, 40058, "news needs 1 to 8 articles");
                return;
            }
            for (JsonNode article : articles) {
                if (article.path("title").asText("").isEmpty()) {
                    WeChat.error(ex, 40058, "article title is required");
                    return;
                }
            }
        } else {
            // Only text and news are accepted here. The WeChat Work service also sends other app
            // message types, such as image, file, textcard and markdown, which this stub answers
            // with 40008.
            WeChat.error(ex, 40008, "invalid message type");
            return;
        }
        String msgId = UUID.randomUUID().toString().replace("-", "");
        ObjectNode kept = ((ObjectNode) body.deepCopy()).put("corpid", corpId).put("msgid", msgId);
        synchronized (MESSAGES) {
            MESSAGES.add(kept);
        }
        ObjectNode answer = StubServer.JSON.createObjectNode();
        // invaliduser is always empty here because recipients are never checked against the corp's
        // members. WeChat Work lists recipients it could not reach in that field.
        answer.put("errcode", 0).put("errmsg", "ok").put("invaliduser", "").put("msgid", msgId);
        WeChat.ok(ex, answer.toString());
    }
}
