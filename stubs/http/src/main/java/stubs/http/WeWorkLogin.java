// Stand-in for WeChat Work's scan-to-login (the sign-in side is outside: a test hands out the code); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A member who scans the login QR code comes back to the program with an auth_code; here a test gets
 * that code from /stub/wework/login_code for the corp and member it names, and get_login_info (with a
 * provider token) tells once who it was.
 */
class WeWorkLogin {
    /** auth_code to the login info it stands for. */
    static final Map<String, ObjectNode> CODES = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/service/get_login_info", WeWorkLogin::loginInfo);
        // For tests: {"corpid","userid","open_userid","name","avatar"}; answers the auth_code of that member's login.
        routes.put("/stub/wework/login_code", WeWorkLogin::loginCode);
    }

    static void loginCode(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String corpId = WeWorkService.text(body, "corpid");
        String userId = WeWorkService.text(body, "userid");
        if (corpId == null || userId == null) {
            WeChat.error(ex, 40058, "corpid and userid are required");
            return;
        }
        String openUserId = WeWorkService.text(body, "open_userid");
        ObjectNode info = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok").put("usertype", 5);
        info.putObject("user_info").put("userid", userId).put("open_userid", openUserId == null ? userId : openUserId)
                .put("name", body.path("name").asText(userId)).put("avatar", body.path("avatar").asText(""));
        info.putObject("corp_info").put("corpid", corpId);
        String code = WeWorkService.uuid();
        CODES.put(code, info);
        ObjectNode out = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok").put("auth_code", code);
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    /** A code tells who signed in once only. */
    static void loginInfo(HttpExchange ex) throws IOException {
        // Any well-formed provider token passes, as issued tokens are not kept; the real service
        // takes only tokens it issued.
        String provider = WeWorkService.owner(ex, "access_token", "wwpt");
        String code = WeWorkService.text(StubServer.json(ex), "auth_code");
        ObjectNode info = code == null ? null : CODES.remove(code);
        if (provider == null) {
            WeChat.error(ex, 40014, "invalid provider_access_token");
        } else if (info == null) {
            WeChat.error(ex, 40029, "invalid auth_code");
        } else {
            WeChat.ok(ex, StubServer.JSON.writeValueAsString(info));
        }
    }
}
