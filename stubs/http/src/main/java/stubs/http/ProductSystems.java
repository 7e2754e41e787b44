// Stand-in for the product's own pay, trade and CRM systems, as far as SCRM sets a merchant up in them (JSON POSTs); not the real systems.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers {"code":0,"msg":...}. POST /pay/scrm/install {corpId, businessName, token} installs the pay app for a corp,
 * /trade/scrm/init {bizId, corpId, token} and /crm/scrm/init {id, token} set a merchant up in the trade and CRM systems;
 * each only for a merchant that has paid (the corp for pay, the bizId for trade and CRM), else code 1001 (unpaid). Nothing
 * is paid until a test's own /stub/systems/paid?corpId&bizId. /pay/scrm/unInstall {corpId} removes the pay app. A request
 * without a token answers code 2. A test reads the state with GET /stub/systems/state?corpId&bizId.
 */
class ProductSystems {
    /** corpIds and bizIds that have paid. */
    static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    /** corpId to the business name the pay app was installed for. */
    static final Map<String, String> PAY_INSTALLED = new ConcurrentHashMap<>();
    /** bizId to corpId. */
    static final Map<String, String> TRADE = new ConcurrentHashMap<>();
    static final Set<String> CRM = ConcurrentHashMap.newKeySet();

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put("/pay/scrm/", ProductSystems::pay);
        routes.put("/trade/scrm/init", ex -> init(ex, "bizId"));
        routes.put("/crm/scrm/init", ex -> init(ex, "id"));
        routes.put("/stub/systems/", ProductSystems::stub);
    }

    static void pay(HttpExchange ex) throws IOException {
        JsonNode p = StubServer.json(ex);
        String corpId = p.path("corpId").asText(null);
        if (corpId == null) {
            res(ex, 3, "corpId is required");
            return;
        }
        switch (ex.getRequestURI().getPath().substring("/pay/scrm/".length())) {
            case "install":
                if (p.path("token").asText("").isEmpty()) {
                    res(ex, 2, "token is required");
                } else if (!PAID.contains(corpId)) {
                    res(ex, 1001, "unpaid");
                } else {
                    PAY_INSTALLED.put(corpId, p.path("businessName").asText(""));
                    res(ex, 0, "success");
                }
                return;
            case "unInstall":
                res(ex, PAY_INSTALLED.remove(corpId) == null ? 4 : 0, "success");
                return;
            default:
                res(ex, 404, "unknown api");
        }
    }

    static void init(HttpExchange ex, String idField) throws IOException {
        JsonNode p = StubServer.json(ex);
        String id = p.path(idField).asText(null);
        if (id == null || p.path("token").asText("").isEmpty()) {
            res(ex, 2, idField + " and token are required");
            return;
        }
        if (!PAID.contains(id)) {
            res(ex, 1001, "unpaid");
            return;
        }
        if ("bizId".equals(idField)) {
            TRADE.put(id, p.path("corpId").asText(""));
        } else {
            CRM.add(id);
        }
        res(ex, 0, "success");
    }

    /** /stub/systems/paid?corpId&bizId marks the given corp and merchant paid; /stub/systems/state?corpId&bizId reads what was set up. */
    static void stub(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/stub/systems/".length());
        String corpId = WeChat.query(ex, "corpId");
        String bizId = WeChat.query(ex, "bizId");
        if ("paid".equals(path)) {
            for (String id : new String[] {corpId, bizId}) {
                if (id != null) {
                    PAID.add(id);
                }
            }
            res(ex, 0, "success");
            return;
        }
        ObjectNode state = StubServer.JSON.createObjectNode();
        state.put("paid", corpId != null && PAID.contains(corpId));
        state.put("payInstalled", corpId != null && PAY_INSTALLED.containsKey(corpId));
        state.put("tradeInited", bizId != null && TRADE.containsKey(bizId));
        state.put("crmInited", bizId != null && CRM.contains(bizId));
        StubServer.send(ex, 200, "application/json", StubServer.JSON.writeValueAsString(state));
    }

    static void res(HttpExchange ex, int code, String msg) throws IOException {
        ObjectNode out = StubServer.JSON.createObjectNode().put("code", code).put("msg", msg);
        StubServer.send(ex, 200, "application/json", StubServer.JSON.writeValueAsString(out));
    }
}
