// Stand-in for WeChat's web-page OAuth2 on behalf of an authorizer official account (code exchange, user profile); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A user's consent on WeChat's authorize page is the stub-only POST /stub/wechat/oauth/code with a JSON body
 * {appid, scope (snsapi_base or snsapi_userinfo), openid, unionid, nickname, headimgurl, sex}; openid is made when
 * absent. It answers {code, openid}. The code is exchanged once, by the component that holds a token for
 * component_appid, for that appid; /sns/userinfo answers only tokens of the snsapi_userinfo scope.
 */
class WeChatOAuth {
    /** Unused codes, to the consenting user. */
    static final Map<String, ObjectNode> CODES = new ConcurrentHashMap<>();
    /** Issued sns access tokens, to their user. */
    static final Map<String, ObjectNode> TOKENS = new ConcurrentHashMap<>();

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put("/stub/wechat/oauth/code", WeChatOAuth::code);
        routes.put("/sns/oauth2/component/access_token", WeChatOAuth::accessToken);
        routes.put("/sns/userinfo", WeChatOAuth::userinfo);
    }

    static void code(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.JSON.readTree(StubServer.body(ex));
        if (body == null || !body.hasNonNull("appid")) {
            WeChat.error(ex, 41002, "appid missing");
            return;
        }
        ObjectNode user = body.deepCopy();
        if (!user.hasNonNull("openid")) {
            user.put("openid", "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 27));
        }
        if (!user.hasNonNull("scope")) {
            user.put("scope", "snsapi_base");
        }
        String code = "code_" + UUID.randomUUID().toString().replace("-", "");
        CODES.put(code, user);
        WeChat.ok(ex, "{\"code\":\"" + code + "\",\"openid\":\"" + user.get("openid").asText() + "\"}");
    }

    static void accessToken(HttpExchange ex) throws IOException {
        String componentAppId = WeChat.COMPONENT_TOKENS.get(WeChat.query(ex, "component_access_token"));
        if (componentAppId == null || !componentAppId.equals(WeChat.query(ex, "component_appid"))) {
            WeChat.error(ex, 40001, "invalid component_access_token");
            return;
        }
        ObjectNode user = CODES.get(String.valueOf(WeChat.query(ex, "code")));
        if (user == null || !user.get("appid").asText().equals(WeChat.query(ex, "appid"))) {
            WeChat.error(ex, 40029, "invalid code");
            return;
        }
        CODES.remove(WeChat.query(ex, "code"));
        String token = "sns_" + UUID.randomUUID().toString().replace("-", "");
        // The sns token never expires here, and the refresh_token is only derived from it, unlike
        // WeChat's two-hour token.
        TOKENS.put(token, user);
        ObjectNode out = StubServer.JSON.createObjectNode();
        out.put("access_token", token);
        out.put("expires_in", 7200);
        out.put("refresh_token", "r" + token);
        out.put("openid", user.get("openid").asText());
        out.put("scope", user.get("scope").asText());
        // WeChat gives the unionid here only when the user granted the profile
        if ("snsapi_userinfo".equals(user.get("scope").asText()) && user.hasNonNull("unionid")) {
            out.put("unionid", user.get("unionid").asText());
        }
        WeChat.ok(ex, out.toString());
    }

    static void userinfo(HttpExchange ex) throws IOException {
        ObjectNode user = TOKENS.get(String.valueOf(WeChat.query(ex, "access_token")));
        if (user == null || !user.get("openid").asText().equals(WeChat.query(ex, "openid"))) {
            WeChat.error(ex, 40001, "invalid access_token or openid");
            return;
        }
        if (!"snsapi_userinfo".equals(user.get("scope").asText())) {
            WeChat.error(ex, 48001, "api unauthorized");
            return;
        }
        ObjectNode out = StubServer.JSON.createObjectNode();
        out.put("openid", user.get("openid").asText());
        out.put("nickname", user.path("nickname").asText(""));
        out.put("sex", user.path("sex").asInt(0));
        out.put("headimgurl", user.path("headimgurl").asText(""));
        if (user.hasNonNull("unionid")) {
            out.put("unionid", user.get("unionid").asText());
        }
        WeChat.ok(ex, out.toString());
    }
}
