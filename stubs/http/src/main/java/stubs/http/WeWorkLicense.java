// Stand-in for WeChat Work's interface-licence API (the service provider's view of the accounts a corp bought and activated); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A corp holds no account until a test activates one through /stub/wework/license/account: it has then
 * bought nothing, so no account is active, its app licence is stopped (status 4) and auto-activation is off.
 */
class WeWorkLicense {
    /** One activated account: its active code, type (1 base, 2 interworking), member and times in seconds. */
    static class Account {
        final String activeCode;
        final int type;
        final String userId;
        final long createTime;
        final long activeTime;
        final long expireTime;

        Account(String activeCode, int type, String userId, long createTime, long activeTime, long expireTime) {
            this.activeCode = activeCode;
            this.type = type;
            this.userId = userId;
            this.createTime = createTime;
            this.activeTime = activeTime;
            this.expireTime = expireTime;
        }

        boolean valid(long now) {
            return expireTime > now;
        }
    }

    /** corpId to its activated accounts, in the order activated. */
    static final Map<String, List<Account>> ACCOUNTS = new ConcurrentHashMap<>();
    static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/license/list_actived_account", WeWorkLicense::listActivedAccount);
        routes.put("/cgi-bin/license/get_active_info_by_user", WeWorkLicense::activeInfoByUser);
        routes.put("/cgi-bin/license/get_active_info_by_code", WeWorkLicense::activeInfoByCode);
        routes.put("/cgi-bin/license/get_app_license_info", WeWorkLicense::appLicenseInfo);
        routes.put("/cgi-bin/license/get_auto_active_status", WeWorkLicense::autoActiveStatus);
        // For tests: the corp buys and activates an account for a member (corpid, userid, type, days; answers the active code).
        routes.put("/stub/wework/license/account", WeWorkLicense::activate);
    }

    static void listActivedAccount(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String corpId = WeWorkService.text(body, "corpid");
        if (!check(ex, corpId)) {
            return;
        }
        int limit = Math.max(1, Math.min(body.path("limit").asInt(500), 1000));
        int from = parse(WeWorkService.text(body, "cursor"));
        long now = now();
        List<Account> valid = new ArrayList<>();
        for (Account a : ACCOUNTS.getOrDefault(corpId, new ArrayList<>())) {
            if (a.valid(now)) {
                valid.add(a);
            }
        }
        ObjectNode out = ok();
        ArrayNode list = out.putArray("account_list");
        for (int i = from; i < valid.size() && i < from + limit; i++) {
            Account a = valid.get(i);
            list.addObject().put("userid", a.userId).put("type", a.type).put("expire_time", a.expireTime)
                    .put("active_time", a.activeTime);
        }
        boolean more = from + limit < valid.size();
        out.put("next_cursor", more ? String.valueOf(from + limit) : "").put("has_more", more ? 1 : 0);
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    static void activeInfoByUser(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String corpId = WeWorkService.text(body, "corpid");
        String userId = WeWorkService.text(body, "userid");
        if (!check(ex, corpId)) {
            return;
        }
        if (userId == null) {
            WeChat.error(ex, 40003, "invalid userid");
            return;
        }
        long now = now();
        ObjectNode out = ok();
        ArrayNode list = out.putArray("active_info_list");
        boolean active = false;
        for (Account a : ACCOUNTS.getOrDefault(corpId, new ArrayList<>())) {
            if (a.userId.equals(userId) && a.valid(now)) {
                active = true;
                list.addObject().put("active_code", a.activeCode).put("type", a.type).put("userid", a.userId)
                        .put("active_time", a.activeTime).put("expire_time", a.expireTime);
            }
        }
        out.put("active_status", active ? 1 : 0);
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    /** Status as the licence API gives it: 2 bound and valid, 3 expired. */
    static void activeInfoByCode(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String corpId = WeWorkService.text(body, "corpid");
        String code = WeWorkService.text(body, "active_code");
        if (!check(ex, corpId)) {
            return;
        }
        for (Account a : ACCOUNTS.getOrDefault(corpId, new ArrayList<>())) {
            if (a.activeCode.equals(code)) {
                ObjectNode out = ok();
                out.putObject("active_info").put("active_code", a.activeCode).put("type", a.type)
                        .put("status", a.valid(now()) ? 2 : 3).put("userid", a.userId).put("create_time", a.createTime)
                        .put("active_time", a.activeTime).put("expire_time", a.expireTime);
                WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
                return;
            }
        }
        WeChat.error(ex, 701028, "invalid active_code");
    }

    /** In use (1) while the corp holds a valid account, else stopped (4); there is no trial. */
    static void appLicenseInfo(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String corpId = WeWorkService.text(body, "corpid");
        if (!check(ex, corpId)) {
            return;
        }
        if (WeWorkService.text(body, "suite_id") == null) {
            WeChat.error(ex, 40083, "invalid suite_id");
            return;
        }
        long now = now();
        boolean inUse = ACCOUNTS.getOrDefault(corpId, new ArrayList<>()).stream().anyMatch(a -> a.valid(now));
        ObjectNode out = ok().put("license_status", inUse ? 1 : 4).put("license_check_time", now);
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    /** Auto-activation is a switch only the corp's admin turns on in WeChat Work: off here. */
    static void autoActiveStatus(HttpExchange ex) throws IOException {
        String corpId = WeWorkService.text(StubServer.json(ex), "corpid");
        if (!check(ex, corpId)) {
            return;
        }
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(ok().put("auto_active_status", 0)));
    }

    static void activate(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String corpId = WeWorkService.text(body, "corpid");
        String userId = WeWorkService.text(body, "userid");
        int type = body.path("type").asInt(1);
        int days = body.path("days").asInt(365);
        if (corpId == null || userId == null || (type != 1 && type != 2)) {
            WeChat.error(ex, 40058, "corpid, userid and a type of 1 or 2 are required");
            return;
        }
        long now = now();
        Account a = new Account("LIC" + SEQ.incrementAndGet(), type, userId, now, now, now + days * 86400L);
        ACCOUNTS.computeIfAbsent(corpId, k -> new CopyOnWriteArrayList<>()).add(a);
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(ok().put("active_code", a.activeCode)));
    }

    /** True for a provider token and a corp id; else answers the error and gives false. */
    static boolean check(HttpExchange ex, String corpId) throws IOException {
        if (WeWorkService.owner(ex, "provider_access_token", "wwpt") == null) {
            WeChat.error(ex, 40014, "invalid provider_access_token");
            return false;
        }
        if (corpId == null) {
            WeChat.error(ex, 40013, "invalid corpid");
            return false;
        }
        return true;
    }

    static ObjectNode ok() {
        return StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static int parse(String cursor) {
        try {
            return cursor == null ? 0 : Math.max(0, Integer.parseInt(cursor));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
