// Stand-in for WeChat's open-platform HTTP API (component token, authorization, customer messages); not the real service.
package stubs.http;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WeChat {
    /** Issued component tokens, to their component appid. */
    static final Map<String, String> COMPONENT_TOKENS = new ConcurrentHashMap<>();
    /** Issued authorizer tokens, to the authorization code they were issued for. */
    static final Map<String, String> AUTHORIZER_TOKENS = new ConcurrentHashMap<>();
    /** Customer messages sent, as received. */
    static final List<String> MESSAGES = new ArrayList<>();

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put("/cgi-bin/component/api_component_token", WeChat::componentToken);
        routes.put("/cgi-bin/component/api_query_auth", WeChat::queryAuth);
        routes.put("/cgi-bin/message/custom/send", WeChat::customSend);
        routes.put("/cgi-bin/ticket/getticket", WeChat::getTicket);
        routes.put("/stub/wechat/messages", ex -> {
            synchronized (MESSAGES) {
                StubServer.send(ex, 200, "application/json", "[" + String.join(",", MESSAGES) + "]");
            }
        });
    }

    static void componentToken(HttpExchange ex) throws IOException {
        String body = StubServer.body(ex);
        String appId = field(body, "component_appid");
        if (appId == null || field(body, "component_appsecret") == null) {
            error(ex, 41002, "appid or secret missing");
            return;
        }
        // Any appid and secret pass, and component_verify_ticket, which WeChat's real endpoint
        // also requires, is not checked; the token never expires here despite its expires_in of
        // 7200.
        String token = "ct_" + UUID.randomUUID().toString().replace("-", "");
        COMPONENT_TOKENS.put(token, appId);
        ok(ex, "{\"component_access_token\":\"" + token + "\",\"expires_in\":7200}");
    }

    static void queryAuth(HttpExchange ex) throws IOException {
        String body = StubServer.body(ex);
        String appId = COMPONENT_TOKENS.get(query(ex, "component_access_token"));
        String code = field(body, "authorization_code");
        if (appId == null || !appId.equals(field(body, "component_appid"))) {
            error(ex, 40001, "invalid component_access_token");
        } else if (code == null) {
            error(ex, 61010, "authorization_code missing");
        } else {
            String token = "at_" + UUID.randomUUID().toString().replace("-", "");
            AUTHORIZER_TOKENS.put(token, code);
            // Any authorization code is accepted, even one used before, and the answer has no
            // func_info list, unlike WeChat's answer.
            ok(ex, "{\"authorization_info\":{\"authorizer_appid\":\"wx_" + code.hashCode() + "\",\"authorizer_access_token\":\""
                    + token + "\",\"expires_in\":7200,\"authorizer_refresh_token\":\"rt_" + token + "\"}}");
        }
    }

    static void customSend(HttpExchange ex) throws IOException {
        String body = StubServer.body(ex);
        if (!AUTHORIZER_TOKENS.containsKey(query(ex, "access_token"))) {
            error(ex, 40001, "invalid access_token");
            return;
        }
        synchronized (MESSAGES) {
            // The body is kept as sent; touser and msgtype are not checked as WeChat checks them.
            MESSAGES.add(body);
        }
        ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    /** A JS-SDK ticket (?type=, jsapi when absent) for a component or authorizer token this server issued. */
    static void getTicket(HttpExchange ex) throws IOException {
        String token = query(ex, "access_token");
        if (token == null || !(COMPONENT_TOKENS.containsKey(token) || AUTHORIZER_TOKENS.containsKey(token))) {
            error(ex, 40001, "invalid credential");
            return;
        }
        String type = query(ex, "type") == null ? "jsapi" : query(ex, "type");
        ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\",\"ticket\":\"" + type + "_" + UUID.randomUUID().toString().replace("-", "")
                + "\",\"expires_in\":7200}");
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(q == null ? "" : q);
        return m.find() ? m.group(1) : null;
    }

    static void ok(HttpExchange ex, String json) throws IOException {
        StubServer.send(ex, 200, "application/json", json);
    }

    static void error(HttpExchange ex, int code, String msg) throws IOException {
        StubServer.send(ex, 200, "application/json", "{\"errcode\":" + code + ",\"errmsg\":\"" + msg + "\"}");
    }
}
