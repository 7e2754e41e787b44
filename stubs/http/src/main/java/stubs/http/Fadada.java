// Stand-in for Fadada's e-sign open API v5.1 (token, corp authorization, seals, templates, sign tasks); not the real service.
package stubs.http;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class Fadada {
    static final String PREFIX = "/fadada/api/v5";
    static final String OK = "100000";
    /** Issued access tokens to their app id and expiry millis. */
    static final Map<String, Object[]> TOKENS = new ConcurrentHashMap<>();
    /** Corps by clientCorpId; a corp is authorized once its openCorpId is set. */
    static final Map<String, Corp> CORPS = new ConcurrentHashMap<>();
    static final Map<String, Corp> OPEN = new ConcurrentHashMap<>();
    static final Map<String, Task> TASKS = new ConcurrentHashMap<>();
    static final AtomicLong IDS = new AtomicLong(1000);

    static class Corp {
        String clientCorpId;
        String openCorpId;
        long sealId;
        String templateId;
        /** Sign tasks bought: none, until a test buys some through /stub/fadada/purchase. */
        long available;
    }

    static class Task {
        String openCorpId;
        String templateId;
        String subject;
        String status;
        boolean autoStart;
        boolean autoFillFinalize;
        Map<String, String> values = new ConcurrentHashMap<>();
    }

    /** The fill fields of every template: docId 1, fields f1 (合同编号) and f2 (客户姓名). */
    static final String[][] FIELDS = {{"f1", "合同编号"}, {"f2", "客户姓名"}};

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put(PREFIX, Fadada::api);
        routes.put("/fadada/eui", Fadada::page);
        // Only a test's own call buys sign tasks for an authorized corp: ?openCorpId=..&num=..
        routes.put("/stub/fadada/purchase", ex -> {
            Corp c = OPEN.get(WeChat.query(ex, "openCorpId"));
            if (c == null) {
                StubServer.send(ex, 404, "text/plain", "no such corp");
                return;
            }
            synchronized (c) {
                c.available += Long.parseLong(WeChat.query(ex, "num"));
            }
            StubServer.send(ex, 200, "text/plain", String.valueOf(c.available));
        });
    }

    /** Pages behind the returned URLs; opening corp-auth/{clientCorpId} completes that corp's authorization (the user's part). */
    static void page(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        if (p.length == 5 && "corp-auth".equals(p[3]) && CORPS.containsKey(p[4])) {
            Corp c = CORPS.get(p[4]);
            synchronized (c) {
                if (c.openCorpId == null) {
                    c.sealId = IDS.incrementAndGet();
                    c.templateId = "tpl" + IDS.incrementAndGet();
                    c.openCorpId = "oc" + UUID.randomUUID().toString().replace("-", "");
                    OPEN.put(c.openCorpId, c);
                }
            }
            StubServer.send(ex, 200, "text/plain", "authorized " + c.openCorpId);
        } else if (p.length == 5 && OPEN.containsKey(p[4])) {
            StubServer.send(ex, 200, "text/plain", p[3] + " " + p[4]);
        } else {
            StubServer.send(ex, 404, "text/plain", "no such page");
        }
    }

    @SuppressWarnings("unchecked")
    static void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        if (!"POST".equals(ex.getRequestMethod())) {
            res(ex, "100003", "请求方法错误", null);
            return;
        }
        String appId = ex.getRequestHeaders().getFirst("X-FASC-App-Id");
        // Only the presence of the X-FASC-Sign header is checked here, and its value is never
        // compared with a signature computed over the request. The real open API, by contrast,
        // rejects a call whose signature does not match.
        if (appId == null || ex.getRequestHeaders().getFirst("X-FASC-Sign") == null) {
            res(ex, "100001", "签名或appId缺失", null);
            return;
        }
        if ("/service/get-access-token".equals(path)) {
            if (!"client_credential".equals(ex.getRequestHeaders().getFirst("X-FASC-Grant-Type"))) {
                res(ex, "100002", "grantType错误", null);
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            TOKENS.put(token, new Object[] {appId, System.currentTimeMillis() + 7200_000L});
            res(ex, OK, "请求成功", "{\"accessToken\":\"" + token + "\",\"expiresIn\":\"7200\"}");
            return;
        }
        Object[] t = TOKENS.get(String.valueOf(ex.getRequestHeaders().getFirst("X-FASC-AccessToken")));
        if (t == null || !appId.equals(t[0]) || (Long) t[1] < System.currentTimeMillis()) {
            res(ex, "210002", "accessToken无效或已过期", null);
            return;
        }
        Map<String, String> form = Aliyun.form(StubServer.body(ex));
        Map<String, Object> biz = (Map<String, Object>) new Json(form.getOrDefault("bizContent", "{}")).value();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/fadada/eui/";
        switch (path) {
            case "/corp/get-auth-url": {
                String client = (String) biz.get("clientCorpId");
                if (client == null) {
                    res(ex, "210001", "clientCorpId不能为空", null);
                    return;
                }
                CORPS.computeIfAbsent(client, k -> {
                    Corp c = new Corp();
                    c.clientCorpId = k;
                    return c;
                });
                res(ex, OK, "请求成功", "{\"authUrl\":\"" + base + "corp-auth/" + client + "\"}");
                return;
            }
            case "/corp/get": {
                Corp c = CORPS.get(String.valueOf(biz.get("clientCorpId")));
                if (c == null) {
                    res(ex, "210003", "企业不存在", null);
                    return;
                }
                boolean auth = c.openCorpId != null;
                res(ex, OK, "请求成功", "{\"clientCorpId\":\"" + c.clientCorpId + "\",\"bindingStatus\":\"" + (auth ? "authorized" : "unauthorized")
                        + "\",\"identStatus\":\"" + (auth ? "identified" : "unidentified") + "\",\"availableStatus\":\"enable\""
                        + (auth ? ",\"openCorpId\":\"" + c.openCorpId + "\",\"authScope\":[\"ident_info\",\"seal_info\",\"signtask_init\"]" : "") + "}");
                return;
            }
            default:
        }
        Map<String, Object> owner = (Map<String, Object>) biz.get("ownerId");
        Map<String, Object> initiator = (Map<String, Object>) biz.get("initiator");
        Object openId = biz.containsKey("openCorpId") ? biz.get("openCorpId") : owner != null ? owner.get("openId")
                : initiator != null ? initiator.get("openId") : null;
        Task task = biz.containsKey("signTaskId") ? TASKS.get(String.valueOf(biz.get("signTaskId"))) : null;
        if (task != null && openId == null) {
            openId = task.openCorpId;
        }
        Corp c = OPEN.get(String.valueOf(openId));
        if (c == null) {
            res(ex, "210004", "企业未授权或openCorpId无效", null);
            return;
        }
        switch (path) {
            case "/corp/entity/get-manage-url":
                res(ex, OK, "请求成功", "{\"entityManageUrl\":\"" + base + "entity-manage/" + c.openCorpId + "\"}");
                return;
            case "/template/manage/get-url":
                res(ex, OK, "请求成功", "{\"templateManageUrl\":\"" + base + "template-manage/" + c.openCorpId + "\"}");
                return;
            case "/archives/get-archives-url":
                res(ex, OK, "请求成功", "{\"archivesUrl\":\"" + base + "archives/" + c.openCorpId + "\"}");
                return;
            case "/bill-account/get-usage-availablenum":
                res(ex, OK, "请求成功", "{\"usageCode\":\"" + biz.getOrDefault("usageCode", "sign_task") + "\",\"availableNum\":\"" + c.available + "\"}");
                return;
            case "/seal/get-list": {
                Map<String, Object> filter = (Map<String, Object>) biz.get("listFilter");
                List<Object> types = filter == null ? null : (List<Object>) filter.get("categoryType");
                boolean match = types == null || types.isEmpty() || types.contains("official_seal");
                res(ex, OK, "请求成功", "{\"sealInfos\":[" + (match ? "{\"sealId\":" + c.sealId + ",\"sealName\":\"公章\",\"categoryType\":\"official_seal\","
                        + "\"sealStatus\":\"enable\",\"entityId\":\"" + c.openCorpId + "\",\"picFileUrl\":\"" + base + "seal/" + c.openCorpId + "\"}" : "") + "]}");
                return;
            }
            case "/seal/free-sign/get-url": {
                List<Object> ids = (List<Object>) biz.get("sealIds");
                if (ids == null || ids.isEmpty() || ids.stream().anyMatch(i -> ((Number) i).longValue() != c.sealId)) {
                    res(ex, "210005", "印章不存在", null);
                    return;
                }
                String url = base + "free-sign/" + c.openCorpId + "?businessId=" + biz.get("businessId");
                res(ex, OK, "请求成功", "{\"freeSignUrl\":\"" + url + "\",\"freeSignShortUrl\":\"" + url + "&s=1\"}");
                return;
            }
            case "/sign-template/get-list":
                res(ex, OK, "请求成功", "{\"listPageNo\":1,\"countInPage\":1,\"listPageCount\":1,\"totalCount\":1,\"signTemplates\":[{\"signTemplateId\":\""
                        + c.templateId + "\",\"signTemplateName\":\"合同模板\",\"signTemplateStatus\":\"valid\"}]}");
                return;
            case "/sign-template/get-detail": {
                if (!c.templateId.equals(biz.get("signTemplateId"))) {
                    res(ex, "210006", "模板不存在", null);
                    return;
                }
                StringBuilder fields = new StringBuilder();
                for (String[] f : FIELDS) {
                    fields.append(fields.length() == 0 ? "" : ",").append("{\"fieldId\":\"").append(f[0]).append("\",\"fieldName\":\"")
                            .append(f[1]).append("\",\"fieldType\":\"text_single_line\"}");
                }
                res(ex, OK, "请求成功", "{\"signTemplateId\":\"" + c.templateId + "\",\"signTemplateName\":\"合同模板\",\"signTemplateStatus\":\"valid\","
                        + "\"docs\":[{\"docId\":1,\"docName\":\"合同\",\"docFields\":[" + fields + "]}],"
                        + "\"actors\":[{\"actorInfo\":{\"actorId\":\"甲方\",\"actorType\":\"corp\",\"isInitiator\":true}},"
                        + "{\"actorInfo\":{\"actorId\":\"乙方\",\"actorType\":\"person\",\"isInitiator\":false}}]}");
                return;
            }
            case "/sign-task/create-with-template": {
                if (!c.templateId.equals(biz.get("signTemplateId"))) {
                    res(ex, "210006", "模板不存在", null);
                    return;
                }
                if (biz.get("signTaskSubject") == null) {
                    res(ex, "210007", "signTaskSubject不能为空", null);
                    return;
                }
                synchronized (c) {
                    if (c.available <= 0) {
                        res(ex, "210008", "可用份数不足", null);
                        return;
                    }
                    c.available--;
                }
                Task n = new Task();
                n.openCorpId = c.openCorpId;
                n.templateId = c.templateId;
                n.subject = (String) biz.get("signTaskSubject");
                n.autoStart = Boolean.TRUE.equals(biz.get("autoStart"));
                n.autoFillFinalize = Boolean.TRUE.equals(biz.get("autoFillFinalize"));
                n.status = "fill_progress";
                String id = String.valueOf(IDS.incrementAndGet()) + System.currentTimeMillis();
                TASKS.put(id, n);
                res(ex, OK, "请求成功", "{\"signTaskId\":\"" + id + "\"}");
                return;
            }
            case "/sign-task/field/fill-values": {
                if (task == null) {
                    res(ex, "210009", "签署任务不存在", null);
                    return;
                }
                synchronized (task) {
                    if (!"fill_progress".equals(task.status)) {
                        res(ex, "210010", "签署任务当前状态不允许填写", null);
                        return;
                    }
                    for (Object o : (List<Object>) biz.getOrDefault("docFieldValues", new ArrayList<>())) {
                        Map<String, Object> v = (Map<String, Object>) o;
                        String key = v.get("fieldId") != null ? (String) v.get("fieldId") : fieldIdByName((String) v.get("fieldName"));
                        if (key == null) {
                            res(ex, "210011", "控件不存在", null);
                            return;
                        }
                        task.values.put(key, String.valueOf(v.get("fieldValue")));
                    }
                    if (task.autoFillFinalize && task.values.size() == FIELDS.length) {
                        task.status = task.autoStart ? "sign_progress" : "fill_completed";
                    }
                }
                res(ex, OK, "请求成功", null);
                return;
            }
            case "/sign-task/start": {
                if (task == null) {
                    res(ex, "210009", "签署任务不存在", null);
                    return;
                }
                synchronized (task) {
                    if (!"fill_completed".equals(task.status)) {
                        res(ex, "210010", "签署任务当前状态不允许提交", null);
                        return;
                    }
                    task.status = "sign_progress";
                }
                res(ex, OK, "请求成功", null);
                return;
            }
            case "/sign-task/owner/get-download-url":
                if (task == null || !task.openCorpId.equals(c.openCorpId)) {
                    res(ex, "210009", "签署任务不存在", null);
                    return;
                }
                res(ex, OK, "请求成功", "{\"downloadUrl\":\"" + base + "download/" + c.openCorpId + "?signTaskId=" + biz.get("signTaskId")
                        + "\",\"downloadId\":\"" + UUID.randomUUID() + "\"}");
                return;
            default:
                res(ex, "100004", "接口不存在", null);
        }
    }

    static String fieldIdByName(String name) {
        for (String[] f : FIELDS) {
            if (f[1].equals(name)) {
                return f[0];
            }
        }
        return null;
    }

    static void res(HttpExchange ex, String code, String msg, String data) throws IOException {
        StubServer.send(ex, 200, "application/json", "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}");
    }

    /** A small JSON reader: objects to maps, arrays to lists, numbers to Long or Double. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                for (ws(); s.charAt(i) != '}'; ws()) {
                    String k = (String) value();
                    ws();
                    i++; // ':'
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    }
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                for (ws(); s.charAt(i) != ']'; ws()) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    }
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char x = s.charAt(i);
                    if (x == '\\') {
                        x = s.charAt(++i);
                        if (x == 'u') {
                            x = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else {
                            x = x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x == 'b' ? '\b' : x == 'f' ? '\f' : x;
                        }
                    }
                    b.append(x);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String w = s.substring(start, i);
            if ("true".equals(w) || "false".equals(w)) {
                return Boolean.valueOf(w);
            }
            if ("null".equals(w)) {
                return null;
            }
            return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
