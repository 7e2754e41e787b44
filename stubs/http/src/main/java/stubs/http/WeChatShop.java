// Stand-in for WeChat's mini-shop HTTP API (/product/...: products, skus, orders, coupons, after-sales, fund flows, categories); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The shop's data lives in memory, one store per kind, each item a snake_case JSON object kept under its id.
 * A test puts items with the stub-only POST /stub/wechat/shop/{kind} (kind: spu, sku, order, coupon, aftersale,
 * fund_flow, category; the same id again replaces the item, as an update on WeChat's side would). The /product/...
 * calls answer from the stores: lists filtered by the request's status and time window (times as
 * "yyyy-MM-dd HH:mm:ss", compared as text) and paged from page 1. A call without access_token gets errcode 40001.
 */
class WeChatShop {
    /** kind to the name of its id field */
    static final Map<String, String> ID_FIELDS = new LinkedHashMap<>();
    /** kind to id to item, in the order first put */
    static final Map<String, Map<String, ObjectNode>> STORES = new LinkedHashMap<>();

    static {
        ID_FIELDS.put("spu", "product_id");
        ID_FIELDS.put("sku", "sku_id");
        ID_FIELDS.put("order", "order_id");
        ID_FIELDS.put("coupon", "coupon_id");
        ID_FIELDS.put("aftersale", "order_id");
        ID_FIELDS.put("fund_flow", "order_id");
        ID_FIELDS.put("category", "cat_id");
        ID_FIELDS.keySet().forEach(k -> STORES.put(k, new LinkedHashMap<>()));
    }

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/stub/wechat/shop/", WeChatShop::put);
        routes.put("/product/spu/get_list", ex -> call(ex, req -> page(req, "spu", "spus", "page",
                i -> matches(req, i, "status", "status"))));
        routes.put("/product/spu/get", ex -> call(ex, req -> {
            ObjectNode spu = get("spu", req.path("product_id").asText());
            return spu == null ? null : wrap("data", StubServer.JSON.createObjectNode().set("spu", spu));
        }));
        routes.put("/product/sku/get_list", ex -> call(ex, req -> list(req, "sku", "skus",
                i -> i.path("product_id").asText().equals(req.path("product_id").asText()))));
        routes.put("/product/order/get_list", ex -> call(ex, req -> page(req, "order", "orders", "page",
                i -> matches(req, i, "status", "status") && inWindow(req, i, "create_time") && inWindow(req, i, "update_time"))));
        routes.put("/product/coupon/get_list", ex -> call(ex, req -> page(req, "coupon", "coupons", "page",
                i -> matches(req, i, "status", "status") && inWindow(req, i, "create_time"))));
        routes.put("/product/coupon/get", ex -> call(ex, req -> one("coupon", req.path("coupon_id").asText(), "coupon")));
        routes.put("/product/aftersale/batch_get", ex -> call(ex, req -> {
            List<String> ids = new ArrayList<>();
            req.path("after_sale_order_id_list").forEach(n -> ids.add(n.asText()));
            return list(req, "aftersale", "after_sale_order_list", i -> ids.contains(i.path("order_id").asText()));
        }));
        routes.put("/product/funds/get_order_flow_list", ex -> call(ex, req -> page(req, "fund_flow", "order_flow", "page_num", i -> true)));
        routes.put("/product/funds/get_order_flow", ex -> call(ex, req -> one("fund_flow", req.path("order_id").asText(), "order_flow")));
        routes.put("/product/category/get", ex -> call(ex, req -> list(req, "category", "cat_list",
                i -> i.path("f_cat_id").asLong(0) == req.path("f_cat_id").asLong(0))));
    }

    interface Answer {
        ObjectNode apply(JsonNode req);
    }

    /** Checks the token, answers the computed object with errcode 0, or errcode 9401020 when the item is unknown. */
    static void call(HttpExchange ex, Answer answer) throws IOException {
        String token = WeChat.query(ex, "access_token");
        // Any non-empty access_token is accepted, not only a token WeChat issued for the shop.
        if (token == null || token.isEmpty()) {
            WeChat.error(ex, 40001, "invalid access_token");
            return;
        }
        ObjectNode out;
        synchronized (STORES) {
            out = answer.apply(StubServer.json(ex));
        }
        if (out == null) {
            WeChat.error(ex, 9401020, "not found");
            return;
        }
        out.put("errcode", 0).put("errmsg", "ok");
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    static void put(HttpExchange ex) throws IOException {
        String kind = ex.getRequestURI().getPath().substring("/stub/wechat/shop/".length());
        JsonNode item = StubServer.json(ex);
        String idField = ID_FIELDS.get(kind);
        if (idField == null || !item.isObject() || item.path(idField).isMissingNode()) {
            WeChat.error(ex, 40097, "unknown kind or missing " + idField);
            return;
        }
        synchronized (STORES) {
            STORES.get(kind).put(item.path(idField).asText(), (ObjectNode) item);
        }
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    static ObjectNode get(String kind, String id) {
        return STORES.get(kind).get(id);
    }

    static ObjectNode wrap(String name, JsonNode value) {
        ObjectNode out = StubServer.JSON.createObjectNode();
        out.set(name, value);
        return out;
    }

    static ObjectNode one(String kind, String id, String name) {
        ObjectNode item = get(kind, id);
        return item == null ? null : wrap(name, item);
    }

    static List<ObjectNode> filter(String kind, Predicate<ObjectNode> keep) {
        List<ObjectNode> found = new ArrayList<>();
        STORES.get(kind).values().stream().filter(keep).forEach(found::add);
        return found;
    }

    static ObjectNode list(JsonNode req, String kind, String name, Predicate<ObjectNode> keep) {
        ArrayNode items = StubServer.JSON.createArrayNode();
        filter(kind, keep).forEach(items::add);
        return wrap(name, items);
    }

    /** One page of the matching items (pages from 1) and the count of all matching items. */
    static ObjectNode page(JsonNode req, String kind, String name, String pageField, Predicate<ObjectNode> keep) {
        List<ObjectNode> found = filter(kind, keep);
        int page = Math.max(1, req.path(pageField).asInt(1));
        int size = Math.max(1, req.path("page_size").asInt(10));
        ArrayNode items = StubServer.JSON.createArrayNode();
        found.stream().skip((long) (page - 1) * size).limit(size).forEach(items::add);
        ObjectNode out = wrap(name, items);
        out.put("total_num", found.size());
        return out;
    }

    /** True when the request has no such filter or the item's field equals it. */
    static boolean matches(JsonNode req, JsonNode item, String reqField, String itemField) {
        return !req.hasNonNull(reqField) || req.path(reqField).asText().equals(item.path(itemField).asText());
    }

    /** The request's start_X / end_X bound the item's X, both inclusive; an absent bound doesn't filter. */
    static boolean inWindow(JsonNode req, JsonNode item, String field) {
        String value = item.path(field).asText("");
        String start = req.path("start_" + field).asText(null);
        String end = req.path("end_" + field).asText(null);
        return (start == null || value.compareTo(start) >= 0) && (end == null || value.compareTo(end) <= 0);
    }
}
