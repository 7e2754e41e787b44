// Stand-in for WeChat Work's web admin site (/wework_admin: corp apps, their settings, the chat toolbar, departments
// and members) as a logged-in admin's browser session sees it; a plain sign-in stand-in, not the real site.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A session is made by the stub-only /stub/wwadmin/login (as scanning the login QR code would); each admin request
 * must carry its cookie (wwrtx.sid=...) and its _d2st, else it answers {"result":{"errCode":-3}} (login expired).
 * Answers are {"data":...} or {"result":{"errCode":..,"message":..}}. A corp starts with the calendar app and the
 * customer-contact and contact-sync apps, its root department and the admin who logged in.
 */
class WeWorkAdmin {
    static final String PREFIX = "/wework_admin";
    static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 1000000);
    static final Set<String> INTS = new HashSet<>(Arrays.asList("app_open", "arch_rw_flag", "report_loc_flag", "app_flag"));
    static final Set<String> BOOLS = new HashSet<>(Arrays.asList("is_report_enter", "report_approval_event",
            "customer_event", "b_ios", "b_android", "is_check_domain_ownership", "miniprogram_domains_operate"));

    /** One corp's admin-site state. */
    static class Corp {
        final String corpId;
        final ArrayNode defaultApps = StubServer.JSON.createArrayNode();
        final ArrayNode openApps = StubServer.JSON.createArrayNode();
        /** businessId to the app ids allowed to call its API. */
        final Map<String, ArrayNode> accessible = new TreeMap<>();
        final ArrayNode chatMenu = StubServer.JSON.createArrayNode();
        final ArrayNode parties = StubServer.JSON.createArrayNode();
        final ArrayNode members = StubServer.JSON.createArrayNode();
        /** App ids whose secret was sent to the admin's WeChat Work client. */
        final ArrayNode secretsSent = StubServer.JSON.createArrayNode();

        Corp(String corpId) {
            this.corpId = corpId;
        }
    }

    /** corpId to its state; session id to {corpId, d2st}. */
    static final Map<String, Corp> CORPS = new ConcurrentHashMap<>();
    static final Map<String, String[]> SESSIONS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put(PREFIX + "/", WeWorkAdmin::admin);
        routes.put("/stub/wwadmin/login", WeWorkAdmin::login);
        // For tests: a corp's whole admin-site state.
        routes.put("/stub/wwadmin/corp", ex -> {
            Corp corp = CORPS.get(String.valueOf(WeChat.query(ex, "corpid")));
            WeChat.ok(ex, corp == null ? "{}" : StubServer.JSON.writeValueAsString(dump(corp)));
        });
    }

    /** ?corpid=&vid=&name=: a session of that corp's admin; answers its cookie, _d2st and encode_corp_id. */
    static void login(HttpExchange ex) throws IOException {
        String corpId = WeChat.query(ex, "corpid");
        String vid = WeChat.query(ex, "vid");
        if (corpId == null || vid == null) {
            WeChat.error(ex, 40013, "corpid and vid are required");
            return;
        }
        Corp corp = CORPS.computeIfAbsent(corpId, WeWorkAdmin::newCorp);
        synchronized (corp) {
            boolean known = false;
            for (JsonNode m : corp.members) {
                known |= vid.equals(m.path("vid").asText());
            }
            if (!known) {
                String name = WeChat.query(ex, "name");
                corp.members.addObject().put("vid", vid).put("name", name == null ? vid : decode(name)).put("acctid", vid);
            }
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        String d2st = "d2st" + SEQ.incrementAndGet();
        // Sessions are never removed or timed out here, so a login stays valid until this server
        // stops, whereas a login to the real admin site expires.
        SESSIONS.put(sid, new String[] {corpId, d2st});
        ObjectNode answer = StubServer.JSON.createObjectNode();
        answer.put("cookie", "wwrtx.sid=" + sid).put("d2st", d2st).put("encode_corp_id", corpId);
        WeChat.ok(ex, answer.toString());
    }

    static Corp newCorp(String corpId) {
        Corp corp = new Corp(corpId);
        corp.defaultApps.addObject().put("app_name", "日程").put("business_id", 3010084).put("open_state", 1);
        addApp(corp, "外部联系人", 2000003);
        addApp(corp, "通讯录同步助手", 2000002).put("app_open", 0).put("arch_rw_flag", 0);
        corp.parties.addObject().put("partyid", "1").put("name", corpId).putNull("parentid");
        return corp;
    }

    static ObjectNode addApp(Corp corp, String name, int agentId) {
        ObjectNode app = corp.openApps.addObject();
        app.put("app_id", "10000" + SEQ.incrementAndGet()).put("app_open_id", agentId).put("corp_id", corp.corpId)
                .put("name", name).put("app_open", 1);
        ObjectNode perm = app.putObject("app_perm");
        perm.putArray("vids");
        perm.putArray("partyids");
        perm.putArray("tags");
        return app;
    }

    static void admin(HttpExchange ex) throws IOException {
        // A GET's parameters are in its query, a POST's in its form body (its query holds only lang, f, ajax ...).
        List<String[]> params = "GET".equals(ex.getRequestMethod()) ? parse(ex.getRequestURI().getRawQuery()) : parse(StubServer.body(ex));
        String[] session = session(ex, params);
        if (session == null) {
            result(ex, -3, "login expired");
            return;
        }
        Corp corp = CORPS.get(session[0]);
        synchronized (corp) {
            answer(ex, corp, ex.getRequestURI().getPath().substring(PREFIX.length()), params);
        }
    }

    static void answer(HttpExchange ex, Corp corp, String path, List<String[]> p) throws IOException {
        switch (path) {
            case "/getCorpApplication": {
                ObjectNode data = StubServer.JSON.createObjectNode();
                data.set("default_app", corp.defaultApps);
                data.set("openapi_app", corp.openApps);
                data(ex, data);
                return;
            }
            case "/apps/addOpenApiApp": {
                int agentId = 1000002;
                for (JsonNode app : corp.openApps) {
                    int id = app.path("app_open_id").asInt();
                    agentId = id < 2000000 && id >= agentId ? id + 1 : agentId;
                }
                ObjectNode app = addApp(corp, first(p, "name"), agentId);
                save(app, p);
                data(ex, app);
                return;
            }
            case "/apps/saveOpenApiApp":
            case "/apps/xcx/setting":
            case "/apps/checkAndUpdateDomainIcpStatus": {
                ObjectNode app = app(corp, first(p, "app_id"));
                if (app == null) {
                    result(ex, -1, "app not found");
                    return;
                }
                if (path.endsWith("saveOpenApiApp")) {
                    save(app, p);
                } else if (path.endsWith("setting")) {
                    app.putObject("home_info").put("url", first(p, "url"));
                } else {
                    app.put("is_domain_check_icp", true);
                }
                data(ex, StubServer.JSON.createObjectNode());
                return;
            }
            case "/apps/getApiAccessibleApps": {
                ObjectNode data = StubServer.JSON.createObjectNode();
                ArrayNode ids = corp.accessible.get(String.valueOf(first(p, "businessId")));
                data.putObject("auth_list").set("appid_list", ids == null ? StubServer.JSON.createArrayNode() : ids);
                data(ex, data);
                return;
            }
            case "/apps/setApiAccessibleApps": {
                ArrayNode ids = StubServer.JSON.createArrayNode();
                all(p, "auth_list[appid_list][]").forEach(ids::add);
                corp.accessible.put(first(p, "businessId"), ids);
                data(ex, StubServer.JSON.createObjectNode());
                return;
            }
            case "/customer/getChatMenu": {
                ObjectNode data = StubServer.JSON.createObjectNode();
                data.set("edit_banner_block", corp.chatMenu);
                data.set("publish_banner_block", corp.chatMenu);
                data(ex, data);
                return;
            }
            case "/customer/addChatMenu": {
                ObjectNode item = corp.chatMenu.addObject();
                item.put("item_id", "item" + SEQ.incrementAndGet()).put("item_name", first(p, "banner_list[0][item_name]"))
                        .put("item_info", first(p, "banner_list[0][item_info]"))
                        .put("item_type", Integer.parseInt(first(p, "banner_list[0][item_type]")))
                        .put("order", corp.chatMenu.size() * 10).put("create_time", System.currentTimeMillis() / 1000)
                        .putObject("corp_app").put("app_id", first(p, "banner_list[0][corp_app][app_id]"));
                data(ex, corp.chatMenu);
                return;
            }
            case "/customer/publishChatMenu": {
                // The toolbar becomes the posted items, in the posted order.
                List<ObjectNode> items = new ArrayList<>();
                for (int i = 0; first(p, "banner_list[" + i + "][item_id]") != null; i++) {
                    String b = "banner_list[" + i + "]";
                    ObjectNode item = StubServer.JSON.createObjectNode();
                    item.put("item_id", first(p, b + "[item_id]")).put("item_name", first(p, b + "[item_name]"))
                            .put("item_info", first(p, b + "[item_info]"))
                            .put("item_type", Integer.valueOf(first(p, b + "[item_type]")))
                            .put("order", Integer.valueOf(first(p, b + "[order]")));
                    if (first(p, b + "[corp_app][app_id]") != null) {
                        item.putObject("corp_app").put("app_id", first(p, b + "[corp_app][app_id]"));
                    }
                    if (first(p, b + "[create_time]") != null) {
                        item.put("create_time", Long.valueOf(first(p, b + "[create_time]")));
                    }
                    items.add(item);
                }
                corp.chatMenu.removeAll();
                corp.chatMenu.addAll(items);
                data(ex, corp.chatMenu);
                return;
            }
            case "/two_factor_auth_operation/create": {
                if (app(corp, first(p, "appid")) == null) {
                    result(ex, -1, "app not found");
                    return;
                }
                corp.secretsSent.add(first(p, "appid"));
                data(ex, StubServer.JSON.createObjectNode().put("key", "tfa" + SEQ.incrementAndGet()));
                return;
            }
            case "/contacts/party/cache": {
                ObjectNode data = StubServer.JSON.createObjectNode();
                data.putObject("party_list").set("list", corp.parties);
                data(ex, data);
                return;
            }
            case "/contacts/member/cache": {
                data(ex, StubServer.JSON.createObjectNode().set("mems", corp.members));
                return;
            }
            default:
                result(ex, -1, "unknown api " + path);
        }
    }

    /** Sets the posted settings on the app: visibility lists, domains, typed flags and plain strings. */
    static void save(ObjectNode app, List<String[]> p) {
        if (first(p, "visible_pid[]") != null || first(p, "visible_vid[]") != null || first(p, "name") != null) {
            ObjectNode perm = (ObjectNode) app.get("app_perm");
            ArrayNode pids = perm.putArray("partyids");
            all(p, "visible_pid[]").forEach(pids::add);
            ArrayNode vids = perm.putArray("vids");
            all(p, "visible_vid[]").forEach(vids::add);
        }
        if (first(p, "miniprogram_domains[]") != null) {
            ArrayNode domains = app.putArray("miniprogram_domains");
            all(p, "miniprogram_domains[]").forEach(domains::add);
        }
        for (String[] kv : p) {
            String k = kv[0];
            String v = kv[1];
            if (k.endsWith("[]") || k.equals("app_id") || k.equals("_d2st")) {
                continue;
            }
            if (k.equals("logoimage")) {
                app.put("imgid", v);
            } else if (v == null || "null".equals(v)) {
                app.remove(k);
            } else if (INTS.contains(k)) {
                app.put(k, "true".equals(v) ? 1 : "false".equals(v) ? 0 : Integer.parseInt(v));
            } else if (BOOLS.contains(k)) {
                app.put(k, Boolean.parseBoolean(v));
            } else {
                app.put(k, v);
            }
        }
    }

    static ObjectNode app(Corp corp, String appId) {
        for (JsonNode app : corp.openApps) {
            if (app.path("app_id").asText().equals(appId)) {
                return (ObjectNode) app;
            }
        }
        return null;
    }

    /** The session named by the wwrtx.sid cookie when one of the _d2st values sent is its own; else null. */
    static String[] session(HttpExchange ex, List<String[]> params) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String[] session = null;
        for (String c : cookie == null ? new String[0] : cookie.split(";\\s*")) {
            if (c.startsWith("wwrtx.sid=")) {
                session = SESSIONS.get(c.substring("wwrtx.sid=".length()));
            }
        }
        return session != null && all(params, "_d2st").contains(session[1]) ? session : null;
    }

    static ObjectNode dump(Corp corp) {
        ObjectNode node = StubServer.JSON.createObjectNode();
        node.set("default_app", corp.defaultApps);
        node.set("openapi_app", corp.openApps);
        ObjectNode accessible = node.putObject("accessible");
        corp.accessible.forEach(accessible::set);
        node.set("chat_menu", corp.chatMenu);
        node.set("parties", corp.parties);
        node.set("members", corp.members);
        node.set("secrets_sent", corp.secretsSent);
        return node;
    }

    /** The name/value pairs of a query string or form body, in order; a name without '=' has a null value. */
    static List<String[]> parse(String form) {
        List<String[]> list = new ArrayList<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int i = pair.indexOf('=');
            list.add(i < 0 ? new String[] {decode(pair), null} : new String[] {decode(pair.substring(0, i)), decode(pair.substring(i + 1))});
        }
        return list;
    }

    static String first(List<String[]> p, String name) {
        for (String[] kv : p) {
            if (kv[0].equals(name)) {
                return kv[1];
            }
        }
        return null;
    }

    static List<String> all(List<String[]> p, String name) {
        List<String> values = new ArrayList<>();
        for (String[] kv : p) {
            if (kv[0].equals(name) && kv[1] != null) {
                values.add(kv[1]);
            }
        }
        return values;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static void data(HttpExchange ex, JsonNode data) throws IOException {
        ObjectNode answer = StubServer.JSON.createObjectNode();
        answer.set("data", data);
        WeChat.ok(ex, answer.toString());
    }

    static void result(HttpExchange ex, int code, String message) throws IOException {
        ObjectNode answer = StubServer.JSON.createObjectNode();
        answer.putObject("result").put("errCode", code).put("message", message);
        WeChat.ok(ex, answer.toString());
    }
}
