// Stand-in for WeChat Work's service-provider API (provider, suite and authorized-corp tokens, open corp ids); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WeWorkService {

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/service/get_provider_token", WeWorkService::providerToken);
        routes.put("/cgi-bin/service/get_suite_token", WeWorkService::suiteToken);
        routes.put("/cgi-bin/service/get_corp_token", WeWorkService::corpToken);
        routes.put("/cgi-bin/service/corpid_to_opencorpid", WeWorkService::openCorpId);
    }

    /** A provider token carries the provider's corp id, so the open corp ids it converts to are the provider's own. */
    static void providerToken(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String corpId = text(body, "corpid");
        if (corpId == null) {
            WeChat.error(ex, 40013, "invalid corpid");
        } else if (text(body, "provider_secret") == null) {
            WeChat.error(ex, 40089, "invalid provider_secret");
        } else {
            answer(ex, "provider_access_token", "wwpt_" + WeWork.hex(corpId) + "_" + uuid());
        }
    }

    static void suiteToken(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String suiteId = text(body, "suite_id");
        if (suiteId == null) {
            WeChat.error(ex, 40083, "invalid suite_id");
        } else if (text(body, "suite_secret") == null) {
            WeChat.error(ex, 40001, "invalid suite_secret");
        } else if (text(body, "suite_ticket") == null) {
            WeChat.error(ex, 40085, "invalid suite_ticket");
        } else {
            answer(ex, "suite_access_token", "wwst_" + WeWork.hex(suiteId) + "_" + uuid());
        }
    }

    /** An authorized corp's token, in the form of gettoken's, so the corp's other calls accept it. */
    static void corpToken(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String authCorpId = text(body, "auth_corpid");
        if (owner(ex, "suite_access_token", "wwst") == null) {
            WeChat.error(ex, 40082, "invalid suite_token");
        } else if (authCorpId == null) {
            WeChat.error(ex, 40013, "invalid corpid");
        } else if (text(body, "permanent_code") == null) {
            WeChat.error(ex, 40084, "invalid permanent_code");
        } else {
            answer(ex, "access_token", "wwat_" + WeWork.hex(authCorpId) + "_" + uuid());
        }
    }

    /** The open corp id is "wp" and a digest of the provider and the corp id: the same pair always gives the same id. */
    static void openCorpId(HttpExchange ex) throws IOException {
        String provider = owner(ex, "provider_access_token", "wwpt");
        String corpId = text(StubServer.json(ex), "corpid");
        if (provider == null) {
            WeChat.error(ex, 40014, "invalid provider_access_token");
        } else if (corpId == null || !corpId.startsWith("ww")) {
            WeChat.error(ex, 2000002, "CorpId参数无效");
        } else {
            ObjectNode out = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
            out.put("open_corpid", "wp" + sha1(provider + "/" + corpId).substring(0, 30));
            WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
        }
    }

    static void answer(HttpExchange ex, String field, String token) throws IOException {
        ObjectNode out = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
        out.put(field, token).put("expires_in", 7200);
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    /** The id a token of this kind was issued to, or null for an unknown token. */
    static String owner(HttpExchange ex, String param, String kind) {
        String token = WeChat.query(ex, param);
        // Tokens are checked by form only and never expire here; the real service accepts only
        // tokens it issued, within their lifetime.
        Matcher m = Pattern.compile("^" + kind + "_([0-9a-f]+)_[0-9a-f]{32}$").matcher(token == null ? "" : token);
        if (!m.find() || m.group(1).length() % 2 != 0) {
            return null;
        }
        byte[] b = new byte[m.group(1).length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(m.group(1).substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** A string field of the body; null when absent, JSON null, empty or "null". */
    static String text(JsonNode body, String name) {
        String v = body.path(name).textValue();
        return v == null || v.isEmpty() || "null".equals(v) ? null : v;
    }

    static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
