// Stand-in for WeChat's mini-program HTTP API as the open platform uses it for its authorized mini-programs
// (authorization, login, account settings, categories, code upload, audit and release, plugins, media); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each mini-program's state lives in memory under its appid: profile, domains, categories, uploaded code and audits.
 * Authorizer tokens issued here (api_authorizer_token) lead back to their appid; a call with an unknown token gets
 * errcode 40001. Login codes map to an openid computed from appid and code, so the same code gives the same user.
 * A test may set a profile (POST /stub/wechat/applet/{appid}, snake_case authorizer_info fields) and the phone
 * number a getPhoneNumber code stands for (POST /stub/wechat/applet_phone {"code","phone"}).
 */
class WeChatApplet {
    /** appid to its state */
    static final Map<String, ObjectNode> APPS = new ConcurrentHashMap<>();
    /** authorizer token to appid */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** getPhoneNumber code to phone */
    static final Map<String, String> PHONES = new ConcurrentHashMap<>();

    interface Answer {
        ObjectNode apply(ObjectNode app, JsonNode req) throws IOException;
    }

    static void register(Map<String, HttpHandler> routes) {
        // WeChat also requires component_appid in the body; it is ignored here, and only the
        // component token is checked.
        routes.put("/cgi-bin/component/api_create_preauthcode", ex -> component(ex, req ->
                obj().put("pre_auth_code", "preauth_" + uuid()).put("expires_in", 1800)));
        // No authorization page or redirect with an auth_code happens: the answer is one plain
        // text line.
        routes.put("/cgi-bin/componentloginpage", ex -> StubServer.send(ex, 200, "text/plain",
                "authorize " + WeChat.query(ex, "component_appid") + " then " + WeChat.query(ex, "redirect_uri")));
        routes.put("/cgi-bin/component/api_authorizer_token", ex -> component(ex, req -> {
            String appId = req.path("authorizer_appid").asText(null);
            if (appId == null || req.path("authorizer_refresh_token").asText("").isEmpty()) {
                return null;
            }
            // Any appid with any non-empty refresh token gets a token.
            app(appId);
            String token = "at_" + uuid();
            TOKENS.put(token, appId);
            return obj().put("authorizer_access_token", token).put("expires_in", 7200).put("authorizer_refresh_token", "rt_" + uuid());
        }));
        routes.put("/cgi-bin/component/api_get_authorizer_info", ex -> component(ex, req -> {
            String appId = req.path("authorizer_appid").asText(null);
            // WeChat's answer also has authorization_info; this one has only authorizer_info.
            return appId == null ? null : (ObjectNode) obj().set("authorizer_info", app(appId).path("profile").deepCopy());
        }));
        routes.put("/cgi-bin/component/fastregisterweapp", ex -> component(ex, req -> {
            if (req.path("name").asText("").isEmpty() || req.path("legal_persona_wechat").asText("").isEmpty()) {
                return null;
            }
            // Nothing is registered and no app state is made.
            return obj();
        }));
        routes.put("/sns/component/jscode2session", ex -> {
            if (!WeChat.COMPONENT_TOKENS.containsKey(String.valueOf(WeChat.query(ex, "component_access_token")))) {
                WeChat.error(ex, 40001, "invalid component_access_token");
                return;
            }
            session(ex);
        });
        // The secret is not checked, and a code can be used again, giving the same openid each
        // time.
        routes.put("/sns/jscode2session", WeChatApplet::session);
        routes.put("/cgi-bin/token", ex -> {
            if (WeChat.query(ex, "appid") == null || WeChat.query(ex, "secret") == null) {
                WeChat.error(ex, 41002, "appid or secret missing");
                return;
            }
            String token = "at_" + uuid();
            // Any secret passes; the token shares the map of authorizer tokens, so it opens every
            // authorizer route here.
            TOKENS.put(token, WeChat.query(ex, "appid"));
            app(WeChat.query(ex, "appid"));
            WeChat.ok(ex, "{\"access_token\":\"" + token + "\",\"expires_in\":7200}");
        });
        routes.put("/wxa/generatescheme", ex -> authorizer(ex, (app, req) ->
                obj().put("openlink", "weixin://dl/business/?t=" + hash(app.path("appid").asText() + req.toString()).substring(0, 12))));
        routes.put("/wxa/business/getuserphonenumber", ex -> authorizer(ex, (app, req) -> {
            String phone = PHONES.get(req.path("code").asText(""));
            if (phone == null) {
                return null;
            }
            // No watermark is given, and pure_phone_number repeats the whole stored phone.
            ObjectNode info = obj().put("phone_number", phone).put("pure_phone_number", phone).put("country_code", "86");
            return (ObjectNode) obj().set("phone_info", info);
        }));
        routes.put("/wxa/changewxasearchstatus", ex -> authorizer(ex, (app, req) -> {
            app.put("search_status", req.path("status").asInt());
            return obj();
        }));
        routes.put("/cgi-bin/wxverify/checkwxverifynickname", ex -> authorizer(ex, (app, req) -> {
            String nickname = req.path("nick_name").asText(req.path("nickname").asText(""));
            boolean taken = APPS.values().stream().anyMatch(a -> a != app && nickname.equals(a.path("profile").path("nick_name").asText()));
            return obj().put("hit_condition", taken).put("wording", taken ? "名称已被占用" : "");
        }));
        routes.put("/wxa/modify_domain", ex -> authorizer(ex, (app, req) -> {
            ObjectNode domains = (ObjectNode) app.get("domains");
            // Only set changes anything; WeChat's add and delete actions only read the domains
            // back here, and the invalid_ lists are always empty.
            if ("set".equals(req.path("action").asText())) {
                for (String f : new String[]{"request_domain", "ws_request_domain", "upload_domain", "download_domain", "udp_domain", "tcp_domain"}) {
                    if (req.has(f)) {
                        domains.set(f, req.get(f));
                    }
                }
            }
            ObjectNode out = domains.deepCopy();
            for (String f : new String[]{"request_domain", "ws_request_domain", "upload_domain", "download_domain", "udp_domain", "tcp_domain"}) {
                out.withArray(f);
                out.putArray("invalid_" + f);
            }
            return out;
        }));
        routes.put("/wxa/setwebviewdomain", ex -> authorizer(ex, (app, req) -> {
            app.set("webview_domain", req.path("web_view_domain"));
            return obj();
        }));
        routes.put("/cgi-bin/account/modifyheadimage", ex -> authorizer(ex, (app, req) -> {
            ((ObjectNode) app.get("profile")).put("head_img", req.path("head_img_media_id").asText());
            return obj();
        }));
        routes.put("/cgi-bin/account/modifysignature", ex -> authorizer(ex, (app, req) -> {
            ((ObjectNode) app.get("profile")).put("signature", req.path("signature").asText());
            return obj();
        }));
        routes.put("/wxa/setnickname", ex -> authorizer(ex, (app, req) -> {
            String nickname = req.path("nick_name").asText(req.path("nickname").asText(""));
            if (nickname.isEmpty()) {
                return null;
            }
            ((ObjectNode) app.get("profile")).put("nick_name", nickname);
            // A name backed by a licence goes to manual audit; one without passes at once.
            ObjectNode out = obj().put("wording", "");
            if (!req.path("license").asText("").isEmpty()) {
                out.put("audit_id", hash(nickname + uuid()).substring(0, 16));
            }
            return out;
        }));
        routes.put("/cgi-bin/wxopen/getallcategories", ex -> authorizer(ex, (app, req) -> {
            ArrayNode all = StubServer.JSON.createArrayNode();
            // Four fixed categories stand in for WeChat's full tree.
            all.addObject().put("id", 1).put("name", "教育").put("level", 1).put("father", 0);
            all.addObject().put("id", 11).put("name", "教育信息服务").put("level", 2).put("father", 1);
            all.addObject().put("id", 2).put("name", "商业服务").put("level", 1).put("father", 0);
            all.addObject().put("id", 21).put("name", "公司企业").put("level", 2).put("father", 2);
            return (ObjectNode) obj().set("categories_list", obj().set("categories", all));
        }));
        routes.put("/cgi-bin/wxopen/addcategory", ex -> authorizer(ex, (app, req) -> {
            ArrayNode mine = app.withArray("categories");
            for (JsonNode c : req.path("categories")) {
                // The audit_status set here never changes later.
                boolean certified = c.path("certicates").size() > 0;
                mine.addObject().put("first", c.path("first").asInt()).put("second", c.path("second").asInt())
                        .put("audit_status", certified ? 1 : 3);
            }
            return obj();
        }));
        routes.put("/cgi-bin/wxopen/getcategory", ex -> authorizer(ex, (app, req) -> {
            ObjectNode out = obj();
            out.set("categories", app.withArray("categories").deepCopy());
            return out.put("quota", Math.max(0, 5 - app.withArray("categories").size()));
        }));
        routes.put("/wxa/commit", ex -> authorizer(ex, (app, req) -> {
            // Only template_id is checked; ext_json, user_version and user_desc are not.
            if (req.path("template_id").asText("").isEmpty()) {
                return null;
            }
            app.set("code", req);
            return obj();
        }));
        routes.put("/wxa/security/get_code_privacy_info", ex -> authorizer(ex, (app, req) -> {
            ObjectNode out = obj();
            out.putArray("without_auth_list");
            out.putArray("without_conf_list");
            return out;
        }));
        routes.put("/wxa/submit_audit", ex -> authorizer(ex, (app, req) -> {
            if (!app.has("code")) {
                return null;
            }
            // No audit ever runs, and release needs only this id, not a passed audit.
            long auditId = Math.abs(hash(app.path("appid").asText() + uuid()).hashCode());
            app.put("audit_id", auditId);
            return obj().put("auditid", auditId);
        }));
        routes.put("/wxa/release", ex -> authorizer(ex, (app, req) -> {
            if (!app.has("audit_id")) {
                return null;
            }
            app.put("released", app.path("audit_id").asLong());
            return obj();
        }));
        routes.put("/wxa/plugin", ex -> authorizer(ex, (app, req) -> {
            ArrayNode plugins = app.withArray("plugins");
            // Any action but apply lists, so unbind removes nothing.
            if ("apply".equals(req.path("action").asText())) {
                plugins.addObject().put("appid", req.path("plugin_appid").asText()).put("status", 1);
                return obj();
            }
            ObjectNode out = obj();
            ArrayNode list = out.putArray("plugin_list");
            plugins.forEach(p -> list.addObject().put("app_id", p.path("appid").asText()).put("status", p.path("status").asInt()));
            return out;
        }));
        // The same path as WeWork's media upload on this one server: a token issued here is a mini-program's, any
        // other goes on to WeWorkMedia.
        routes.put("/cgi-bin/media/upload", ex -> {
            String appId = TOKENS.get(String.valueOf(WeChat.query(ex, "access_token")));
            if (appId == null) {
                WeWorkMedia.upload(ex);
                return;
            }
            // The media_id is a hash of the appid and the raw body, so the same upload gives the
            // same id.
            byte[] body = StubServer.body(ex).getBytes(StandardCharsets.ISO_8859_1);
            WeChat.ok(ex, "{\"type\":\"" + WeChat.query(ex, "type") + "\",\"media_id\":\"media_" + hash(appId + new String(body, StandardCharsets.ISO_8859_1)).substring(0, 24)
                    + "\",\"created_at\":" + System.currentTimeMillis() / 1000 + "}");
        });
        routes.put("/shop/account/get_info", ex -> authorizer(ex, (app, req) -> {
            JsonNode profile = app.path("profile");
            ObjectNode data = obj().put("store_name", profile.path("nick_name").asText()).put("logo", profile.path("head_img").asText())
                    .put("type", 1);
            return (ObjectNode) obj().set("data", data);
        }));
        routes.put("/stub/wechat/applet/", ex -> {
            String appId = ex.getRequestURI().getPath().substring("/stub/wechat/applet/".length());
            ((ObjectNode) app(appId).get("profile")).setAll((ObjectNode) StubServer.json(ex));
            WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
        });
        routes.put("/stub/wechat/applet_phone", ex -> {
            JsonNode req = StubServer.json(ex);
            PHONES.put(req.path("code").asText(), req.path("phone").asText());
            WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
        });
    }

    /** The mini-program's state, made with a profile computed from its appid when first seen. */
    static ObjectNode app(String appId) {
        return APPS.computeIfAbsent(appId, id -> {
            ObjectNode app = obj().put("appid", id);
            app.set("profile", obj().put("nick_name", "applet_" + id).put("head_img", "http://127.0.0.1:18080/mmbiz/" + id + ".png")
                    .put("user_name", "gh_" + hash(id).substring(0, 12)).put("principal_name", "principal of " + id)
                    .put("qrcode_url", "http://127.0.0.1:18080/mmbiz/qrcode/" + id + ".jpg"));
            app.set("domains", obj());
            return app;
        });
    }

    /** wx.login code to session: openid from appid and code, unionid from the code alone. */
    static void session(HttpExchange ex) throws IOException {
        String appId = WeChat.query(ex, "appid");
        String code = WeChat.query(ex, "js_code");
        if (appId == null || code == null || code.isEmpty()) {
            WeChat.error(ex, 40029, "invalid code");
            return;
        }
        WeChat.ok(ex, "{\"openid\":\"o" + hash(appId + "/" + code).substring(0, 27) + "\",\"session_key\":\"" + uuid()
                + "\",\"unionid\":\"u" + hash(code).substring(0, 27) + "\"}");
    }

    /** A call with the component token; null from the answer means a bad request (errcode 40097). */
    static void component(HttpExchange ex, java.util.function.Function<JsonNode, ObjectNode> answer) throws IOException {
        if (!WeChat.COMPONENT_TOKENS.containsKey(String.valueOf(WeChat.query(ex, "component_access_token")))) {
            WeChat.error(ex, 40001, "invalid component_access_token");
            return;
        }
        reply(ex, answer.apply(StubServer.json(ex)));
    }

    /** A call with an authorizer token issued here; null from the answer means a bad request (errcode 40097). */
    static void authorizer(HttpExchange ex, Answer answer) throws IOException {
        String appId = TOKENS.get(String.valueOf(WeChat.query(ex, "access_token")));
        if (appId == null) {
            WeChat.error(ex, 40001, "invalid access_token");
            return;
        }
        ObjectNode app = app(appId);
        ObjectNode out;
        synchronized (app) {
            out = answer.apply(app, StubServer.json(ex));
        }
        reply(ex, out);
    }

    static void reply(HttpExchange ex, ObjectNode out) throws IOException {
        if (out == null) {
            WeChat.error(ex, 40097, "invalid args");
            return;
        }
        out.put("errcode", 0).put("errmsg", "ok");
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    static ObjectNode obj() {
        return StubServer.JSON.createObjectNode();
    }

    static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String hash(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
