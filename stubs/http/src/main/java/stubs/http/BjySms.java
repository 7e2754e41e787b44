// Stand-in for the Baijiacloud partner API's SMS service (open, balance, marketing and notice sends, receipts, templates) under /bjy/scrm/sms/; not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Parameters come from the query, a form body or a JSON object body; the partner is the partner_id parameter, else the
 * partner_id header. Answers are {"code":0,"msg":...,"data":...}. The balance (SMS count) of a partner is 0 until a
 * test recharges it through /stub/bjy/sms/recharge; each message costs 1 SMS when 【sign】content is under 70 characters,
 * else length / 67 + 1, and fails with code 1001 when the balance is short. A phone of 11 digits starting
 * with 1 is delivered (status 1), any other fails (status 2). Templates wait for audit (state 0) until
 * /stub/bjy/sms/template_audit sets state 1 (pass) or 2 (reject).
 */
class BjySms {
    static final String PREFIX = "/bjy/scrm/sms/";
    static final AtomicLong IDS = new AtomicLong(70000);
    /** partner to SMS count left. */
    static final Map<String, Long> BALANCE = new ConcurrentHashMap<>();
    /** partner to the unit price it was opened with. */
    static final Map<String, String> OPENED = new ConcurrentHashMap<>();
    /** send_id (marketing) or msg_id (notice) to its messages: phone to {status, org_msg, content, sign}. */
    static final Map<String, Map<String, String[]>> SENDS = new ConcurrentHashMap<>();
    /** template_id to {content, state}. */
    static final Map<String, String[]> TEMPLATES = new ConcurrentHashMap<>();

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put(PREFIX, BjySms::api);
        routes.put("/stub/bjy/sms/", BjySms::stub);
    }

    static void api(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String partner = p.containsKey("partner_id") ? p.get("partner_id") : ex.getRequestHeaders().getFirst("partner_id");
        ObjectNode data = StubServer.JSON.createObjectNode();
        switch (ex.getRequestURI().getPath().substring(PREFIX.length())) {
            case "open":
                if (partner == null || p.get("unit_price") == null) {
                    res(ex, 3, "partner_id and unit_price are required", null);
                    return;
                }
                OPENED.put(partner, p.get("unit_price"));
                res(ex, 0, "success", StubServer.JSON.getNodeFactory().booleanNode(true));
                return;
            case "availableQuantity":
                data.put("total", partner == null ? 0 : BALANCE.getOrDefault(partner, 0L));
                res(ex, 0, "success", data);
                return;
            case "send": {
                List<String> phones = phones(p.get("to"));
                if (phones.isEmpty() || blank(p.get("content")) || blank(p.get("sms_sign"))) {
                    res(ex, 3, "to, content and sms_sign are required", null);
                    return;
                }
                if (!charge(partner, p, phones.size())) {
                    res(ex, 1001, "insufficient balance", null);
                    return;
                }
                String sendId = String.valueOf(IDS.incrementAndGet());
                Map<String, String[]> messages = new LinkedHashMap<>();
                for (String phone : phones) {
                    messages.put(phone, deliver(phone, p));
                }
                SENDS.put(sendId, messages);
                data.put("send_id", sendId);
                res(ex, 0, "success", data);
                return;
            }
            case "sendDetail": {
                Map<String, String[]> messages = SENDS.get(String.valueOf(p.get("send_id")));
                if (messages == null) {
                    res(ex, 0, "success", data);
                    return;
                }
                int page = Integer.parseInt(p.getOrDefault("page", "1"));
                int size = Integer.parseInt(p.getOrDefault("page_size", "100"));
                List<String> phones = new ArrayList<>(messages.keySet());
                ArrayNode list = data.putArray("list");
                for (int i = (page - 1) * size; i >= 0 && i < phones.size() && i < page * size; i++) {
                    list.add(receipt(phones.get(i), messages.get(phones.get(i))));
                }
                data.put("total", phones.size());
                res(ex, 0, "success", data);
                return;
            }
            case "notice/send": {
                List<String> phones = phones(p.get("to"));
                if (phones.isEmpty() || blank(p.get("content")) || blank(p.get("sms_sign"))) {
                    res(ex, 3, "to, content and sms_sign are required", null);
                    return;
                }
                if (!charge(partner, p, phones.size())) {
                    res(ex, 1001, "insufficient balance", null);
                    return;
                }
                for (String phone : phones) {
                    String msgId = String.valueOf(IDS.incrementAndGet());
                    Map<String, String[]> messages = new LinkedHashMap<>();
                    messages.put(phone, deliver(phone, p));
                    SENDS.put(msgId, messages);
                    data.putArray(msgId).add("86" + phone);
                }
                res(ex, 0, "success", data);
                return;
            }
            case "notice/sendInfo": {
                Map<String, String[]> messages = SENDS.get(String.valueOf(p.get("msg_id")));
                String[] message = messages == null ? null : messages.get(p.get("mobile"));
                res(ex, 0, "success", message == null ? data : receipt(p.get("mobile"), message));
                return;
            }
            case "template/upload": {
                if (blank(p.get("content"))) {
                    res(ex, 3, "content is required", null);
                    return;
                }
                String id = String.valueOf(IDS.incrementAndGet());
                TEMPLATES.put(id, new String[] {p.get("content"), "0"});
                data.put("template_id", id);
                res(ex, 0, "success", data);
                return;
            }
            case "template/delete":
                for (String id : phones(p.get("template_ids"))) {
                    TEMPLATES.remove(id);
                }
                res(ex, 0, "success", StubServer.JSON.getNodeFactory().booleanNode(true));
                return;
            case "template/info": {
                ArrayNode list = StubServer.JSON.createArrayNode();
                for (String id : phones(p.get("template_ids"))) {
                    String[] t = TEMPLATES.get(id);
                    if (t != null) {
                        list.addObject().put("templateid", id).put("state", t[1]);
                    }
                }
                res(ex, 0, "success", list);
                return;
            }
            default:
                res(ex, 404, "unknown api", null);
        }
    }

    /** /stub/bjy/sms/recharge?partner_id&total adds SMS; /stub/bjy/sms/template_audit?template_id&state; /stub/bjy/sms/sent?to lists what a phone got. */
    static void stub(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        ObjectNode data = StubServer.JSON.createObjectNode();
        switch (ex.getRequestURI().getPath().substring("/stub/bjy/sms/".length())) {
            case "recharge":
                data.put("total", BALANCE.merge(p.get("partner_id"), Long.parseLong(p.get("total")), Long::sum));
                res(ex, 0, "success", data);
                return;
            case "template_audit": {
                String[] t = TEMPLATES.get(String.valueOf(p.get("template_id")));
                if (t == null) {
                    res(ex, 4, "template not found", null);
                    return;
                }
                t[1] = p.get("state");
                res(ex, 0, "success", data.put("templateid", p.get("template_id")).put("state", t[1]));
                return;
            }
            case "sent": {
                ArrayNode list = data.putArray("list");
                SENDS.forEach((id, messages) -> {
                    String[] m = messages.get(p.get("to"));
                    if (m != null) {
                        list.addObject().put("id", id).put("content", m[2]).put("sms_sign", m[3]).put("status", m[0]);
                    }
                });
                res(ex, 0, "success", data);
                return;
            }
            default:
                res(ex, 404, "unknown stub", null);
        }
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = Aliyun.form(ex.getRequestURI().getRawQuery());
        String body = StubServer.body(ex).trim();
        if (body.startsWith("{")) {
            JsonNode json = StubServer.JSON.readTree(body);
            for (Iterator<Map.Entry<String, JsonNode>> it = json.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                p.put(e.getKey(), e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString());
            }
        } else {
            p.putAll(Aliyun.form(body));
        }
        return p;
    }

    /** Comma-separated values, blanks dropped. */
    static List<String> phones(String to) {
        List<String> out = new ArrayList<>();
        if (to != null) {
            for (String s : to.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** Takes the SMS the messages cost from the partner's balance; false (nothing taken) when it is short. */
    static boolean charge(String partner, Map<String, String> p, int phones) {
        int length = ("【" + p.get("sms_sign") + "】" + p.get("content")).length();
        long cost = (long) (length < 70 ? 1 : length / 67 + 1) * phones;
        if (partner == null) {
            return false;
        }
        synchronized (BALANCE) {
            long left = BALANCE.getOrDefault(partner, 0L);
            if (left < cost) {
                return false;
            }
            BALANCE.put(partner, left - cost);
            return true;
        }
    }

    static String[] deliver(String phone, Map<String, String> p) {
        boolean ok = phone.matches("1\\d{10}");
        return new String[] {ok ? "1" : "2", ok ? "DELIVRD" : "invalid mobile", p.get("content"), p.get("sms_sign")};
    }

    static ObjectNode receipt(String phone, String[] message) {
        return StubServer.JSON.createObjectNode().put("mobile", phone).put("status", message[0]).put("org_msg", message[1]);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static void res(HttpExchange ex, int code, String msg, JsonNode data) throws IOException {
        ObjectNode out = StubServer.JSON.createObjectNode().put("code", code).put("msg", msg);
        out.set("data", data);
        StubServer.send(ex, 200, "application/json", StubServer.JSON.writeValueAsString(out));
    }
}
