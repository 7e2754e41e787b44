// Stand-in for WeChat Work's server API ("contact me" ways and their QR codes); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class WeWorkContactWay {
    /** corpId to its contact ways by config_id, each as WeChat's get_contact_way gives it. */
    static final Map<String, Map<String, ObjectNode>> WAYS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/externalcontact/add_contact_way", WeWorkContactWay::add);
        routes.put("/cgi-bin/externalcontact/update_contact_way", WeWorkContactWay::update);
        routes.put("/cgi-bin/externalcontact/del_contact_way", WeWorkContactWay::delete);
        // The QR code URL that add_contact_way hands out; answers the contact way behind it (for tests).
        routes.put("/stub/wework/qrcode/", WeWorkContactWay::qrcode);
    }

    /** Adds a contact way: type 1 takes exactly one member, scene 2 gets a QR code URL on this server. */
    static void add(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        int type = body.path("type").asInt();
        int scene = body.path("scene").asInt();
        int users = body.path("user").size() + body.path("party").size();
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if ((type != 1 && type != 2) || (scene != 1 && scene != 2)) {
            WeChat.error(ex, 40058, "invalid type or scene");
            return;
        }
        if (users == 0 || (type == 1 && users != 1)) {
            WeChat.error(ex, 40058, "invalid user or party");
            return;
        }
        if (body.path("state").asText().length() > 30) {
            WeChat.error(ex, 40058, "state exceeds 30 characters");
            return;
        }
        String configId = Long.toHexString(WeWork.SEQ.incrementAndGet());
        ObjectNode way = ((ObjectNode) body).put("config_id", configId);
        if (scene == 2) {
            // WeChat Work hands out a QR code picture hosted on its own servers; here the link
            // points back to this stub, whose qrcode route answers the stored contact way as JSON
            // instead of an image.
            way.put("qr_code", "http://" + ex.getRequestHeaders().getFirst("Host") + "/stub/wework/qrcode/" + configId);
        }
        WAYS.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>()).put(configId, way);
        ObjectNode answer = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok").put("config_id", configId);
        if (way.has("qr_code")) {
            answer.put("qr_code", way.get("qr_code").asText());
        }
        WeChat.ok(ex, answer.toString());
    }

    /** Changes the given fields (user, party, skip_verify, state, remark ...) of one of the corp's contact ways. */
    static void update(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        ObjectNode way = WAYS.getOrDefault(corpId, new ConcurrentHashMap<>()).get(body.path("config_id").asText());
        if (way == null) {
            WeChat.error(ex, 41044, "invalid config_id");
            return;
        }
        int users = (body.has("user") ? body.path("user") : way.path("user")).size()
                + (body.has("party") ? body.path("party") : way.path("party")).size();
        if (users == 0 || (way.path("type").asInt() == 1 && users != 1)) {
            WeChat.error(ex, 40058, "invalid user or party");
            return;
        }
        body.fields().forEachRemaining(f -> {
            if (!f.getKey().equals("type") && !f.getKey().equals("scene")) {
                way.set(f.getKey(), f.getValue());
            }
        });
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    /** Deletes one of the corp's contact ways; its QR code answers 404 afterwards. */
    static void delete(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (WAYS.getOrDefault(corpId, new ConcurrentHashMap<>()).remove(body.path("config_id").asText()) == null) {
            WeChat.error(ex, 41044, "invalid config_id");
            return;
        }
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    static void qrcode(HttpExchange ex) throws IOException {
        String configId = ex.getRequestURI().getPath().substring("/stub/wework/qrcode/".length());
        for (Map<String, ObjectNode> ways : WAYS.values()) {
            if (ways.containsKey(configId)) {
                WeChat.ok(ex, ways.get(configId).toString());
                return;
            }
        }
        StubServer.send(ex, 404, "application/json", "{\"error\":\"no contact way " + configId.replaceAll("[\"\\\\]", "") + "\"}");
    }
}
