// Stand-in for WeChat Work's chat-archive (msgaudit) API: which members have chat archiving switched on; not the real
// service. The /stub/wework/msgaudit/permit route lets a test switch a member on (body {"userid", "type"}: 1 office, 2 service, 3 both).
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class WeWorkMsgAudit {
    /** corpId to userid to its archive type. */
    static final Map<String, Map<String, Integer>> PERMITS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/msgaudit/get_permit_user_list", ex -> WeWorkContacts.withCorp(ex, corp -> {
            String body = StubServer.body(ex);
            JsonNode type = body.isEmpty() ? null : StubServer.JSON.readTree(body).get("type");
            ArrayNode ids = StubServer.JSON.createArrayNode();
            PERMITS.getOrDefault(corp, new ConcurrentHashMap<>()).forEach((userId, userType) -> {
                if (type == null || type.isNull() || userType == 3 || userType == type.asInt()) {
                    ids.add(userId);
                }
            });
            WeChat.ok(ex, WeWorkContacts.ok().set("ids", ids).toString());
        }));
        routes.put("/stub/wework/msgaudit/permit", ex -> {
            JsonNode body = StubServer.json(ex);
            PERMITS.computeIfAbsent(WeChat.query(ex, "corpid"), k -> new ConcurrentHashMap<>())
                    .put(body.path("userid").asText(), body.path("type").asInt(3));
            WeChat.ok(ex, WeWorkContacts.ok().toString());
        });
    }
}
