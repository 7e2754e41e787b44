// Stand-in for WeChat Work's server API (turning a WeChat user's unionid into the corp's external user id); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A corp's customers are known by unionid once a test declares them with the stub-only POST
 * /stub/wework/customer_unionid {corpid, unionid, external_userid}; any other unionid is not a customer (84084).
 */
class WeWorkUnionId {
    /** corpId/unionid to external_userid. */
    static final Map<String, String> CUSTOMERS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/externalcontact/unionid_to_external_userid", WeWorkUnionId::unionIdToExternalUserId);
        routes.put("/stub/wework/customer_unionid", ex -> {
            JsonNode body = StubServer.json(ex);
            String corpId = body.path("corpid").asText(null);
            String unionId = body.path("unionid").asText(null);
            String externalUserId = body.path("external_userid").asText(null);
            if (corpId == null || unionId == null || externalUserId == null) {
                WeChat.error(ex, 40058, "corpid, unionid and external_userid are required");
                return;
            }
            CUSTOMERS.put(corpId + "/" + unionId, externalUserId);
            WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
        });
    }

    static void unionIdToExternalUserId(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (body.path("unionid").asText("").isEmpty() || body.path("openid").asText("").isEmpty()) {
            WeChat.error(ex, 40058, "unionid and openid are required");
            return;
        }
        String externalUserId = CUSTOMERS.get(corpId + "/" + body.path("unionid").asText());
        if (externalUserId == null) {
            WeChat.error(ex, 84084, "not external contact");
            return;
        }
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\",\"external_userid\":\"" + externalUserId + "\"}");
    }
}
