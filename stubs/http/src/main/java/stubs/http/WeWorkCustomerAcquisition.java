// Stand-in for WeChat Work's server API (customer-acquisition links, their customers and the corp's quota); not the real service.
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
import java.util.concurrent.ConcurrentHashMap;

class WeWorkCustomerAcquisition {
    /** corpId to its links by link_id: link_id, link_name, url, create_time, range, skip_verify. */
    static final Map<String, Map<String, ObjectNode>> LINKS = new ConcurrentHashMap<>();
    /** corpId/link_id to the customers who added through it, in the order they came. */
    static final Map<String, List<ObjectNode>> CUSTOMERS = new ConcurrentHashMap<>();
    /** corpId to the quota it bought; none until a test sets it (this is billing). */
    static final Map<String, Long> QUOTA = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        String base = "/cgi-bin/externalcontact/customer_acquisition";
        routes.put(base + "/create_link", WeWorkCustomerAcquisition::create);
        routes.put(base + "/update_link", WeWorkCustomerAcquisition::update);
        routes.put(base + "/delete_link", WeWorkCustomerAcquisition::delete);
        routes.put(base + "/customer", WeWorkCustomerAcquisition::customers);
        routes.put("/cgi-bin/externalcontact/customer_acquisition_quota", WeWorkCustomerAcquisition::quota);
        // The url create_link hands out; answers the link behind it.
        routes.put("/stub/wework/ca/", WeWorkCustomerAcquisition::open);
        // For tests: ?corpid&total sets the quota the corp bought.
        routes.put("/stub/wework/customer_acquisition/quota", ex -> {
            QUOTA.put(WeChat.query(ex, "corpid"), Long.parseLong(WeChat.query(ex, "total")));
            WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
        });
        // For tests: ?corpid&link_id&userid&external_userid[&state][&chat_status] a customer adds a member
        // through the link (one quota spent), or, when already added, changes the chat status.
        routes.put("/stub/wework/customer_acquisition/add_customer", WeWorkCustomerAcquisition::addCustomer);
    }

    static void create(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (body.path("link_name").asText().isEmpty()) {
            WeChat.error(ex, 40058, "link_name is empty");
            return;
        }
        if (body.path("range").path("user_list").size() + body.path("range").path("department_list").size() == 0) {
            WeChat.error(ex, 40058, "range is empty");
            return;
        }
        String linkId = "cawcde" + Long.toHexString(WeWork.SEQ.incrementAndGet());
        ObjectNode link = StubServer.JSON.createObjectNode().put("link_id", linkId)
                .put("link_name", body.path("link_name").asText())
                .put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/stub/wework/ca/" + linkId)
                .put("create_time", System.currentTimeMillis() / 1000)
                .put("skip_verify", body.path("skip_verify").asBoolean(true));
        link.set("range", body.path("range"));
        LINKS.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>()).put(linkId, link);
        ObjectNode answer = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
        answer.set("link", link);
        WeChat.ok(ex, answer.toString());
    }

    /** Changes the given link_name, range and skip_verify of one of the corp's links. */
    static void update(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        ObjectNode link = link(ex, corpId, body);
        if (link == null) {
            return;
        }
        JsonNode range = body.has("range") ? body.path("range") : link.path("range");
        if (range.path("user_list").size() + range.path("department_list").size() == 0) {
            WeChat.error(ex, 40058, "range is empty");
            return;
        }
        for (String f : new String[] {"link_name", "range", "skip_verify"}) {
            if (body.has(f)) {
                link.set(f, body.get(f));
            }
        }
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    static void delete(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        if (link(ex, corpId, body) != null) {
            LINKS.get(corpId).remove(body.path("link_id").asText());
            WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
        }
    }

    /** A page of the link's customers: limit (1..1000) from cursor (the index it stopped at). */
    static void customers(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        if (link(ex, corpId, body) == null) {
            return;
        }
        List<ObjectNode> all = CUSTOMERS.getOrDefault(corpId + "/" + body.path("link_id").asText(), new ArrayList<>());
        int limit = Math.max(1, Math.min(1000, body.path("limit").asInt(1000)));
        int from = body.path("cursor").asText().isEmpty() ? 0 : Integer.parseInt(body.path("cursor").asText());
        int to = Math.min(all.size(), from + limit);
        ObjectNode answer = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok")
                .put("next_cursor", to < all.size() ? String.valueOf(to) : "");
        ArrayNode list = answer.putArray("customer_list");
        for (int i = from; i < to; i++) {
            list.add(all.get(i));
        }
        WeChat.ok(ex, answer.toString());
    }

    /** The quota a corp bought and what is left of it after the customers added through its links. */
    static void quota(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        long total = QUOTA.getOrDefault(corpId, 0L);
        // WeChat Work's answer also lists each bought batch with its expiry in quota_list; this
        // stub gives only total and balance, and balance subtracts every customer added through
        // the corp's links, including links deleted since, because delete leaves their customers
        // in CUSTOMERS.
        WeChat.ok(ex, StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok")
                .put("total", total).put("balance", total - used(corpId)).toString());
    }

    static void open(HttpExchange ex) throws IOException {
        String linkId = ex.getRequestURI().getPath().substring("/stub/wework/ca/".length());
        for (Map<String, ObjectNode> links : LINKS.values()) {
            if (links.containsKey(linkId)) {
                WeChat.ok(ex, links.get(linkId).toString());
                return;
            }
        }
        StubServer.send(ex, 404, "application/json", "{\"error\":\"no link " + linkId.replaceAll("[\"\\\\]", "") + "\"}");
    }

    static void addCustomer(HttpExchange ex) throws IOException {
        String corpId = WeChat.query(ex, "corpid");
        String linkId = WeChat.query(ex, "link_id");
        String userId = WeChat.query(ex, "userid");
        String externalUserId = WeChat.query(ex, "external_userid");
        String chat = WeChat.query(ex, "chat_status");
        ObjectNode link = LINKS.getOrDefault(corpId, new ConcurrentHashMap<>()).get(linkId == null ? "" : linkId);
        if (link == null) {
            WeChat.error(ex, 40058, "invalid link_id");
            return;
        }
        List<ObjectNode> customers = CUSTOMERS.computeIfAbsent(corpId + "/" + linkId, k -> new ArrayList<>());
        for (ObjectNode c : customers) {
            if (c.path("userid").asText().equals(userId) && c.path("external_userid").asText().equals(externalUserId)) {
                c.put("chat_status", chat == null ? c.path("chat_status").asInt() : Integer.parseInt(chat));
                WeChat.ok(ex, c.toString());
                return;
            }
        }
        boolean inRange = link.path("range").path("department_list").size() > 0;
        for (JsonNode u : link.path("range").path("user_list")) {
            inRange |= u.asText().equals(userId);
        }
        if (!inRange) {
            WeChat.error(ex, 40003, "userid not in the link's range");
            return;
        }
        if (QUOTA.getOrDefault(corpId, 0L) - used(corpId) <= 0) {
            WeChat.error(ex, 41086, "customer acquisition quota used up");
            return;
        }
        String state = WeChat.query(ex, "state");
        ObjectNode c = StubServer.JSON.createObjectNode().put("external_userid", externalUserId).put("userid", userId)
                .put("chat_status", chat == null ? 0 : Integer.parseInt(chat)).put("state", state == null ? "" : state);
        customers.add(c);
        WeChat.ok(ex, c.toString());
    }

    /** One of the corp's links by the body's link_id, or null after answering the error. */
    private static ObjectNode link(HttpExchange ex, String corpId, JsonNode body) throws IOException {
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return null;
        }
        ObjectNode link = LINKS.getOrDefault(corpId, new ConcurrentHashMap<>()).get(body.path("link_id").asText());
        if (link == null) {
            WeChat.error(ex, 40058, "invalid link_id");
        }
        return link;
    }

    private static long used(String corpId) {
        long used = 0;
        for (Map.Entry<String, List<ObjectNode>> e : CUSTOMERS.entrySet()) {
            if (e.getKey().startsWith(corpId + "/")) {
                used += e.getValue().size();
            }
        }
        return used;
    }
}
