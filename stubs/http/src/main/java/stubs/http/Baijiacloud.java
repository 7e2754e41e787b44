// Stand-in for Baijiacloud's live-class open API (room goods, coupons, chat keywords) under a corp's domain /bjy; not the real service.
package stubs.http;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Form POSTs signed with partner_id, timestamp and sign; answers {"code":0,"msg":...,"data":...}. Records are kept per
 * partner: goods by goods_id, coupons by coupon_batch_no (with the rooms bound to them), keywords by id per room_id.
 * Batch numbers for bind/unbind come in coupon_batch_nos, comma-separated or a JSON array.
 */
class Baijiacloud {
    static final String PREFIX = "/bjy";
    static final AtomicLong IDS = new AtomicLong(5000);
    /** partner_id + "/" + goods_id to the goods' last params. */
    static final Map<String, Map<String, String>> GOODS = new ConcurrentHashMap<>();
    /** partner_id + "/" + coupon_batch_no to the coupon's last params. */
    static final Map<String, Map<String, String>> COUPONS = new ConcurrentHashMap<>();
    /** partner_id + "/" + room_id to the coupon batch numbers bound to it. */
    static final Map<String, Set<String>> ROOM_COUPONS = new ConcurrentHashMap<>();
    /** partner_id + "/" + room_id to keyword id to word. */
    static final Map<String, Map<String, String>> KEYWORDS = new ConcurrentHashMap<>();

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put(PREFIX + "/openapi/", Baijiacloud::api);
    }

    static void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> p = Aliyun.form(StubServer.body(ex));
        String partner = p.get("partner_id");
        // Only checks that timestamp and sign are present and never verifies the signature,
        // whereas the Baijiacloud open API checks sign and rejects a mismatch.
        if (!"POST".equals(ex.getRequestMethod()) || partner == null || p.get("timestamp") == null || p.get("sign") == null) {
            res(ex, 2, "partner_id, timestamp and sign are required", null);
            return;
        }
        String room = partner + "/" + p.get("room_id");
        switch (path) {
            case "/openapi/class_goods/addGoods": {
                if (p.get("room_id") == null) {
                    res(ex, 3, "room_id is required", null);
                    return;
                }
                String id = String.valueOf(IDS.incrementAndGet());
                GOODS.put(partner + "/" + id, p);
                res(ex, 0, "success", "{\"goods_id\":\"" + id + "\"}");
                return;
            }
            case "/openapi/class_goods/editGoods":
            case "/openapi/class_goods/deleteGoods": {
                String key = partner + "/" + p.get("goods_id");
                if (!GOODS.containsKey(key)) {
                    res(ex, 4, "goods not found", null);
                    return;
                }
                if (path.endsWith("deleteGoods")) {
                    GOODS.remove(key);
                } else {
                    GOODS.get(key).putAll(p);
                }
                res(ex, 0, "success", "{\"goods_id\":\"" + p.get("goods_id") + "\"}");
                return;
            }
            case "/openapi/lucky_bag/couponCreate":
            case "/openapi/lucky_bag/couponUpdate": {
                // create with a known coupon_batch_no updates that coupon
                String no = p.get("coupon_batch_no");
                if (no == null && path.endsWith("couponCreate")) {
                    no = "CB" + IDS.incrementAndGet();
                } else if (!COUPONS.containsKey(partner + "/" + no)) {
                    res(ex, 4, "coupon not found", null);
                    return;
                }
                COUPONS.merge(partner + "/" + no, p, (a, b) -> {
                    a.putAll(b);
                    return a;
                });
                res(ex, 0, "success", "{\"coupon_batch_no\":\"" + no + "\"}");
                return;
            }
            case "/openapi/lucky_bag/couponDel": {
                // deleting is idempotent: a coupon already deleted (e.g. voided first) stays deleted
                String no = p.get("coupon_batch_no");
                if (no == null) {
                    res(ex, 3, "coupon_batch_no is required", null);
                    return;
                }
                COUPONS.remove(partner + "/" + no);
                ROOM_COUPONS.values().forEach(s -> s.remove(no));
                res(ex, 0, "success", "{\"coupon_batch_no\":\"" + no + "\"}");
                return;
            }
            case "/openapi/lucky_bag/batchBindCouponToRoom":
            case "/openapi/lucky_bag/batchUnbindCouponToRoom": {
                List<String> nos = list(p.get("coupon_batch_nos"));
                if (p.get("room_id") == null || nos.isEmpty()) {
                    res(ex, 3, "room_id and coupon_batch_nos are required", null);
                    return;
                }
                // a deleted coupon is already unbound from every room: unbinding it is a no-op
                for (String no : nos) {
                    if (!path.contains("Unbind") && !COUPONS.containsKey(partner + "/" + no)) {
                        res(ex, 4, "coupon not found: " + no, null);
                        return;
                    }
                }
                Set<String> bound = ROOM_COUPONS.computeIfAbsent(room, k -> ConcurrentHashMap.newKeySet());
                if (path.contains("Unbind")) {
                    bound.removeAll(nos);
                } else {
                    bound.addAll(nos);
                }
                res(ex, 0, "success", "{\"room_id\":\"" + p.get("room_id") + "\",\"coupon_batch_nos\":" + jsonList(bound) + "}");
                return;
            }
            case "/openapi/live_chat_keyword/batchAddKeyword": {
                List<String> words = list(p.get("words"));
                if (p.get("room_id") == null || words.isEmpty()) {
                    res(ex, 3, "room_id and words are required", null);
                    return;
                }
                Map<String, String> kw = KEYWORDS.computeIfAbsent(room, k -> new ConcurrentHashMap<>());
                StringBuilder out = new StringBuilder();
                for (String w : words) {
                    String id = String.valueOf(IDS.incrementAndGet());
                    kw.put(id, w);
                    out.append(out.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"word\":\"")
                            .append(w.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
                }
                res(ex, 0, "success", "[" + out + "]");
                return;
            }
            case "/openapi/live_chat_keyword/batchDeleteKeyword": {
                Map<String, String> kw = KEYWORDS.get(room);
                List<String> ids = list(p.get("ids"));
                if (kw == null || ids.isEmpty() || !kw.keySet().containsAll(ids)) {
                    res(ex, 4, "keyword not found", null);
                    return;
                }
                ids.forEach(kw::remove);
                res(ex, 0, "success", null);
                return;
            }
            default:
                StubServer.send(ex, 404, "application/json", "{\"code\":404,\"msg\":\"no such api\"}");
        }
    }

    /** A comma-separated list or a JSON array of strings or numbers. */
    @SuppressWarnings("unchecked")
    static List<String> list(String v) {
        List<String> out = new ArrayList<>();
        if (v == null || v.trim().isEmpty()) {
            return out;
        }
        if (v.trim().startsWith("[")) {
            for (Object o : (List<Object>) new Fadada.Json(v).value()) {
                out.add(String.valueOf(o));
            }
        } else {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    static String jsonList(Set<String> s) {
        List<String> q = new ArrayList<>();
        s.forEach(x -> q.add("\"" + x + "\""));
        return "[" + String.join(",", q) + "]";
    }

    static void res(HttpExchange ex, int code, String msg, String data) throws IOException {
        StubServer.send(ex, 200, "application/json", "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":" + data + "}");
    }
}
