// Stand-in for the Baijiacloud partner API's account configuration (a live account's callback settings) under /bjy/scrm/account/; not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST config sets the partner's settings (every parameter but partner_id, timestamp and sign) over the ones set
 * before and answers {"code":0,"msg":"success","data":{partner_id, settings}}; the partner is the partner_id parameter,
 * else the partner_id header. A test reads a partner's settings back with GET /stub/bjy/account/config?partner_id=.
 */
class BjyAccount {
    static final String PREFIX = "/bjy/scrm/account/";
    /** partner to its settings. */
    static final Map<String, Map<String, String>> CONFIGS = new ConcurrentHashMap<>();

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put(PREFIX, BjyAccount::api);
        routes.put("/stub/bjy/account/config", ex -> {
            Map<String, String> config = CONFIGS.get(String.valueOf(WeChat.query(ex, "partner_id")));
            StubServer.send(ex, config == null ? 404 : 200, "application/json",
                    StubServer.JSON.writeValueAsString(config == null ? java.util.Collections.emptyMap() : config));
        });
    }

    static void api(HttpExchange ex) throws IOException {
        Map<String, String> p = BjySms.params(ex);
        String partner = p.containsKey("partner_id") ? p.get("partner_id") : ex.getRequestHeaders().getFirst("partner_id");
        if (!"config".equals(ex.getRequestURI().getPath().substring(PREFIX.length()))) {
            StubServer.send(ex, 404, "application/json", "{\"code\":404,\"msg\":\"no such api\"}");
            return;
        }
        if (BjySms.blank(partner)) {
            BjySms.res(ex, 3, "partner_id is required", null);
            return;
        }
        p.remove("partner_id");
        p.remove("timestamp");
        p.remove("sign");
        Map<String, String> config = CONFIGS.computeIfAbsent(partner, k -> new ConcurrentHashMap<>());
        config.putAll(p);
        ObjectNode data = StubServer.JSON.createObjectNode();
        data.put("partner_id", partner);
        data.set("settings", StubServer.JSON.valueToTree(config));
        BjySms.res(ex, 0, "success", data);
    }
}
