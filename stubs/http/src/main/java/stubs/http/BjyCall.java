// Stand-in for the Baijiacloud partner API's call centre (call lines, member extensions, click-to-call, seat calls, voice calls, and the ZhongTong and ZhuQue lines behind it) under /bjy/scrm/call/; not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Parameters as in BjySms; answers {"code":0,"msg":...,"data":...}. Members and calls are kept per partner_id.
 * <ul>
 * <li>lines: the call lines added by /stub/bjy/call/line, as [{call_line, name}].</li>
 * <li>member/applyExten?phone: sends (keeps) a 6-digit code for the phone; member/add?phone&name&user_number[&code] binds
 * the member (a code, when given, must be the one sent) and answers {exten, exten_double_call}, the same on each bind;
 * member/edit?phone&user_number changes a bound member's phone (code 1 when unbound). The exten is also what
 * call/memberInfo answers.</li>
 * <li>click2Call and zhuque/call?tel_a&tel_b, register?session_id&tel_b, zhongtong/call?exten&tel_b (a bound exten of
 * the partner): a new call, {session_id}; numbers must have 11 digits (code 2).</li>
 * <li>release, zhongtong/hangup, zhuque/hangup?session_id: ends the call (code 1 for an unknown session).</li>
 * <li>voice?tel_b&type[&text|&file]: type 0 reads the Base64 text, more than 200 characters answer 31004; a callee
 * that is not an 11-digit mobile answers 31002 (callee restricted); else a new call.</li>
 * </ul>
 * Test-only: /stub/bjy/call/line?call_line&name adds a line; /stub/bjy/call/code?partner_id&phone reads the code sent;
 * /stub/bjy/call/call?session_id reads a call.
 */
class BjyCall {
    static final String PREFIX = "/bjy/scrm/call/";
    static final AtomicLong EXTENS = new AtomicLong(8000);
    static final SecureRandom RANDOM = new SecureRandom();
    /** partner_id + "/" + user_number to {phone, exten, exten_double_call}. */
    static final Map<String, String[]> MEMBERS = new ConcurrentHashMap<>();
    /** partner_id + "/" + phone to the code sent. */
    static final Map<String, String> CODES = new ConcurrentHashMap<>();
    /** session_id to the call's parameters, with partner_id, api and state. */
    static final Map<String, Map<String, String>> CALLS = new ConcurrentHashMap<>();
    static final Map<String, String> LINES = new ConcurrentHashMap<>();

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put(PREFIX, BjyCall::call);
        routes.put("/stub/bjy/call/", BjyCall::stub);
    }

    static void call(HttpExchange ex) throws IOException {
        Map<String, String> p = BjySms.params(ex);
        String partner = p.get("partner_id");
        String api = ex.getRequestURI().getPath().substring(PREFIX.length());
        switch (api) {
            case "lines":
                ArrayNode lines = StubServer.JSON.createArrayNode();
                LINES.forEach((line, name) -> lines.addObject().put("call_line", line).put("name", name));
                BjySms.res(ex, 0, "success", lines);
                return;
            case "member/applyExten":
                if (BjySms.blank(p.get("phone"))) {
                    BjySms.res(ex, 3, "phone is required", null);
                    return;
                }
                CODES.put(partner + "/" + p.get("phone"), String.valueOf(100000 + RANDOM.nextInt(900000)));
                BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode().put("phone", p.get("phone")));
                return;
            case "member/add":
                addMember(ex, partner, p);
                return;
            case "member/edit":
                String[] member = MEMBERS.get(partner + "/" + p.get("user_number"));
                if (member == null) {
                    BjySms.res(ex, 1, "member not bound", null);
                    return;
                }
                member[0] = p.get("phone");
                BjySms.res(ex, 0, "success", null);
                return;
            case "click2Call":
            case "zhuque/call":
                if (!mobile(p.get("tel_a")) || !mobile(p.get("tel_b"))) {
                    BjySms.res(ex, 2, "tel_a and tel_b must be mobile numbers", null);
                    return;
                }
                newCall(ex, partner, api, p);
                return;
            case "register":
                if (BjySms.blank(p.get("session_id")) || !mobile(p.get("tel_b"))) {
                    BjySms.res(ex, 2, "session_id and a mobile tel_b are required", null);
                    return;
                }
                newCall(ex, partner, api, p);
                return;
            case "zhongtong/call":
                boolean bound = MEMBERS.entrySet().stream().anyMatch(e -> e.getKey().startsWith(partner + "/")
                        && p.get("exten") != null && (p.get("exten").equals(e.getValue()[1]) || p.get("exten").equals(e.getValue()[2])));
                if (!bound) {
                    BjySms.res(ex, 1, "exten not bound", null);
                } else if (!mobile(p.get("tel_b"))) {
                    BjySms.res(ex, 2, "tel_b must be a mobile number", null);
                } else {
                    newCall(ex, partner, api, p);
                }
                return;
            case "release":
            case "zhongtong/hangup":
            case "zhuque/hangup":
                Map<String, String> call = p.get("session_id") == null ? null : CALLS.get(p.get("session_id"));
                if (call == null || !call.get("partner_id").equals(String.valueOf(partner))) {
                    BjySms.res(ex, 1, "unknown session", null);
                    return;
                }
                call.put("state", "released");
                BjySms.res(ex, 0, "success", null);
                return;
            case "voice":
                if (!mobile(p.get("tel_b"))) {
                    BjySms.res(ex, 31002, "callee restricted", null);
                    return;
                }
                if ("0".equals(p.get("type"))) {
                    String text = new String(Base64.getDecoder().decode(String.valueOf(p.get("text"))), StandardCharsets.UTF_8);
                    if (text.length() > 200) {
                        BjySms.res(ex, 31004, "text too long", null);
                        return;
                    }
                } else if (BjySms.blank(p.get("file"))) {
                    BjySms.res(ex, 3, "file is required", null);
                    return;
                }
                newCall(ex, partner, api, p);
                return;
            default:
                BjySms.res(ex, 404, "unknown api", null);
        }
    }

    static void addMember(HttpExchange ex, String partner, Map<String, String> p) throws IOException {
        if (BjySms.blank(p.get("phone")) || BjySms.blank(p.get("user_number"))) {
            BjySms.res(ex, 3, "phone and user_number are required", null);
            return;
        }
        if (p.containsKey("code") && !p.get("code").equals(CODES.get(partner + "/" + p.get("phone")))) {
            BjySms.res(ex, 1, "验证码错误", null);
            return;
        }
        String key = partner + "/" + p.get("user_number");
        String[] member = MEMBERS.computeIfAbsent(key, k -> {
            String exten = String.valueOf(EXTENS.incrementAndGet());
            return new String[] {p.get("phone"), exten, "9" + exten};
        });
        member[0] = p.get("phone");
        BjyPartner.EXTENS.put(key, member[1]);
        ObjectNode data = StubServer.JSON.createObjectNode().put("user_number", p.get("user_number"))
                .put("exten", member[1]).put("exten_double_call", member[2]);
        BjySms.res(ex, 0, "success", data);
    }

    static void newCall(HttpExchange ex, String partner, String api, Map<String, String> p) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> call = new ConcurrentHashMap<>(p);
        call.put("partner_id", String.valueOf(partner));
        call.put("api", api);
        call.put("state", "calling");
        CALLS.put(id, call);
        BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode().put("session_id", id));
    }

    static boolean mobile(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    static void stub(HttpExchange ex) throws IOException {
        Map<String, String> p = BjySms.params(ex);
        switch (ex.getRequestURI().getPath().substring("/stub/bjy/call/".length())) {
            case "line":
                LINES.put(p.get("call_line"), String.valueOf(p.get("name")));
                BjySms.res(ex, 0, "success", null);
                return;
            case "code":
                BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode()
                        .put("code", CODES.get(p.get("partner_id") + "/" + p.get("phone"))));
                return;
            case "call":
                Map<String, String> call = CALLS.get(String.valueOf(p.get("session_id")));
                BjySms.res(ex, call == null ? 1 : 0, call == null ? "unknown session" : "success", StubServer.JSON.valueToTree(call));
                return;
            default:
                BjySms.res(ex, 404, "unknown stub", null);
        }
    }
}
