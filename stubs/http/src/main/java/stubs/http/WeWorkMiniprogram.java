// Stand-in for WeChat Work's mini-program login (code to session); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** A login code is issued by the stub-only /stub/wework/miniprogram_code (as wx.qy.login would) and used once. */
class WeWorkMiniprogram {
    /** Issued codes to {corpId, userId}. */
    static final Map<String, String[]> CODES = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/miniprogram/jscode2session", WeWorkMiniprogram::jscode2session);
        // For tests: ?corpid=&userid= issues a login code of that member.
        routes.put("/stub/wework/miniprogram_code", ex -> {
            String code = "mpc" + UUID.randomUUID().toString().replace("-", "");
            CODES.put(code, new String[] {WeChat.query(ex, "corpid"), WeChat.query(ex, "userid")});
            WeChat.ok(ex, "{\"code\":\"" + code + "\"}");
        });
    }

    /** The code must be unused and issued in the access token's corp. */
    static void jscode2session(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        String code = WeChat.query(ex, "js_code");
        // Codes here never expire, unlike the real service's short-lived ones.
        String[] login = code == null ? null : CODES.get(code);
        if (login == null || !corpId.equals(login[0]) || !CODES.remove(code, login)) {
            WeChat.error(ex, 40029, "invalid code");
            return;
        }
        ObjectNode answer = StubServer.JSON.createObjectNode();
        answer.put("errcode", 0).put("errmsg", "ok").put("corpid", login[0]).put("userid", login[1])
                .put("session_key", UUID.randomUUID().toString().replace("-", ""));
        WeChat.ok(ex, answer.toString());
    }
}
