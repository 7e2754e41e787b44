// Stand-in for WeChat Work's suite authorization API (get_permanent_code, get_auth_info); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class WeWorkSuiteAuth {
    /** The corp id each issued permanent code belongs to. */
    private static final Map<String, String> CORPS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/service/get_permanent_code", WeWorkSuiteAuth::permanentCode);
        routes.put("/cgi-bin/service/get_auth_info", WeWorkSuiteAuth::authInfo);
    }

    /**
     * The corp that authorized is computed from the auth code ("ww" and a digest of it), so one code always
     * names the same corp; the permanent code is a digest of the suite and the code.
     */
    static void permanentCode(HttpExchange ex) throws IOException {
        String suiteId = WeWorkService.owner(ex, "suite_access_token", "wwst");
        String authCode = WeWorkService.text(StubServer.json(ex), "auth_code");
        if (suiteId == null) {
            WeChat.error(ex, 40082, "invalid suite_token");
        } else if (authCode == null) {
            WeChat.error(ex, 40078, "invalid auth_code");
        } else {
            // The same auth code can be exchanged any number of times here, each time naming the
            // same corp and giving the same permanent code. WeChat Work accepts an auth code only
            // once.
            String corpId = "ww" + WeWorkService.sha1(authCode).substring(0, 16);
            String permanentCode = WeWorkService.sha1(suiteId + "/" + authCode);
            CORPS.put(permanentCode, corpId);
            ObjectNode out = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
            out.put("access_token", "wwat_" + WeWork.hex(corpId) + "_" + WeWorkService.uuid()).put("expires_in", 7200);
            out.put("permanent_code", permanentCode);
            out.set("auth_corp_info", corpInfo(corpId));
            out.set("auth_info", agentInfo(suiteId));
            ObjectNode user = out.putObject("auth_user_info");
            user.put("userid", "admin_" + corpId.substring(2, 8)).put("open_userid", "wo" + WeWorkService.sha1(corpId).substring(0, 16))
                    .put("name", "管理员").put("avatar", "");
            WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
        }
    }

    static void authInfo(HttpExchange ex) throws IOException {
        String suiteId = WeWorkService.owner(ex, "suite_access_token", "wwst");
        JsonNode body = StubServer.json(ex);
        String authCorpId = WeWorkService.text(body, "auth_corpid");
        String permanentCode = WeWorkService.text(body, "permanent_code");
        // A permanent code this stub never issued passes for any auth_corpid; only a code it
        // issued must match its corp. WeChat Work rejects permanent codes it did not issue.
        if (suiteId == null) {
            WeChat.error(ex, 40082, "invalid suite_token");
        } else if (permanentCode == null || (CORPS.containsKey(permanentCode) && !CORPS.get(permanentCode).equals(authCorpId))) {
            WeChat.error(ex, 40084, "invalid permanent_code");
        } else {
            ObjectNode out = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
            out.set("auth_corp_info", corpInfo(authCorpId));
            out.set("auth_info", agentInfo(suiteId));
            WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
        }
    }

    static ObjectNode corpInfo(String corpId) {
        ObjectNode c = StubServer.JSON.createObjectNode();
        c.put("corpid", corpId).put("corp_name", "企业" + corpId.substring(2, 8)).put("corp_full_name", "企业" + corpId)
                .put("corp_type", "verified").put("corp_square_logo_url", "").put("corp_user_max", 200)
                .put("corp_agent_max", 300).put("subject_type", 1).put("corp_scale", "1-50人")
                .put("corp_industry", "IT服务").put("corp_sub_industry", "计算机软件/硬件/信息服务")
                .put("corp_wxqrcode", "").put("location", "");
        return c;
    }

    /** One authorized app, its id computed from the suite id. */
    static ObjectNode agentInfo(String suiteId) {
        ObjectNode info = StubServer.JSON.createObjectNode();
        info.putArray("agent").addObject().put("agentid", 1000000 + Math.abs(suiteId.hashCode() % 1000))
                .put("name", "应用").put("auth_mode", 0).put("is_customized_app", false);
        return info;
    }
}
