// Stand-in for the partner net school's SCRM API (admin users, roles, menus, schools, courses, orders) under a business's net-school domain /netschool; not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers {"code":200,"msg":...,"data":...}; other codes are errors. Calls carry the Scrm-Token header: JSON such as
 * {"userId":2} sealed with AES-256/ECB (key SHA-256 of -Dnetschool.secret, default "", as net.school.secret.key) and
 * URL-safe Base64; a missing or unreadable token gets code 401. Admin user 2 (the default operator) exists from the
 * start. Schools, regions, courses, sign types, exam types and menus are the net school's own data: a test adds them
 * with POST /stub/netschool/{kind}; GET /stub/netschool/{kind} lists them, the users, roles and what was pushed
 * (orders, refunds, unionIds, payAccounts, unbinds).
 */
class NetSchool {
    static final String PREFIX = "/netschool/api/scrm/";
    static final AtomicInteger IDS = new AtomicInteger(1000);
    static final Map<Integer, ObjectNode> USERS = new ConcurrentHashMap<>();
    static final Map<Integer, ObjectNode> ROLES = new ConcurrentHashMap<>();
    /** kind to its objects, in the order added. */
    static final Map<String, List<ObjectNode>> DATA = new ConcurrentHashMap<>();

    static {
        USERS.put(2, StubServer.JSON.createObjectNode().put("id", 2).put("nickname", "admin").put("status", 1));
    }

    static void register(Map<String, HttpHandler> routes) {
        routes.put(PREFIX, NetSchool::api);
        routes.put("/stub/netschool/", NetSchool::stub);
    }

    static List<ObjectNode> data(String kind) {
        return DATA.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    }

    static void stub(HttpExchange ex) throws IOException {
        String kind = ex.getRequestURI().getPath().substring("/stub/netschool/".length());
        if ("POST".equals(ex.getRequestMethod())) {
            ObjectNode o = (ObjectNode) StubServer.json(ex);
            data(kind).add(o);
            StubServer.send(ex, 200, "application/json", o.toString());
            return;
        }
        List<ObjectNode> list = "users".equals(kind) ? new ArrayList<>(USERS.values())
                : "roles".equals(kind) ? new ArrayList<>(ROLES.values()) : data(kind);
        StubServer.send(ex, 200, "application/json", StubServer.JSON.valueToTree(list).toString());
    }

    static void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        String method = ex.getRequestMethod();
        Map<String, String> q = Aliyun.form(ex.getRequestURI().getRawQuery());
        boolean open = path.equals("login/getToken") || path.equals("regionList") || path.equals("schoolRegion");
        JsonNode token = open ? null : token(ex);
        if (!open && token == null) {
            res(ex, 401, "Scrm-Token is missing or invalid", null);
            return;
        }
        if (path.equals("payAccount")) {
            Map<String, String> form = Aliyun.form(StubServer.body(ex));
            data("payAccounts").add(StubServer.JSON.createObjectNode().put("operator", token.path("userId").asInt())
                    .put("params", form.get("params")));
            res(ex, 200, "success", null);
            return;
        }
        JsonNode body = "GET".equals(method) || "DELETE".equals(method) ? StubServer.JSON.createObjectNode() : StubServer.json(ex);
        String[] seg = path.split("/");
        Integer id = seg.length > 1 && seg[seg.length - 1].matches("\\d+") ? Integer.valueOf(seg[seg.length - 1]) : null;
        switch (method + " " + path.replaceAll("/\\d+$", "/{id}")) {
            case "POST login/getToken": {
                ObjectNode user = USERS.get(body.path("userId").asInt());
                if (user == null || user.path("status").asInt() != 1 || body.path("partnerId").asText().isEmpty()) {
                    res(ex, 404, "user not found or disabled", null);
                    return;
                }
                String t = "nst_" + UUID.randomUUID().toString().replace("-", "");
                res(ex, 200, "success", StubServer.JSON.createObjectNode().put("token", t)
                        .put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/netschool/admin?token=" + t));
                return;
            }
            case "GET prmList":
                res(ex, 200, "success", tree(data("menus"), m -> true, "children"));
                return;
            case "GET schoolInfoList":
            case "GET schoolInfoDetail": {
                String name = q.getOrDefault("org_name", "");
                List<String> ids = q.containsKey("id") ? Arrays.asList(q.get("id").split(",")) : null;
                List<ObjectNode> schools = data("schools").stream().filter(s -> s.path("orgName").asText().contains(name)
                        && (ids == null || ids.contains(s.path("id").asText()))).collect(Collectors.toList());
                ObjectNode page = StubServer.JSON.createObjectNode().put("total", schools.size())
                        .put("isMoreSchool", data("schools").size() > 1 ? 1 : 0);
                page.set("data", StubServer.JSON.valueToTree(schools));
                res(ex, 200, "success", page);
                return;
            }
            case "POST role": {
                if (body.path("roleName").asText().isEmpty()) {
                    res(ex, 400, "roleName is required", null);
                    return;
                }
                ObjectNode role = StubServer.JSON.createObjectNode().put("id", IDS.incrementAndGet())
                        .put("roleName", body.path("roleName").asText()).put("description", body.path("description").asText(null))
                        .put("menuIds", "").put("bizId", body.path("bizId").asLong());
                ROLES.put(role.get("id").asInt(), role);
                res(ex, 200, "success", role);
                return;
            }
            case "GET role/{id}":
            case "PUT role/{id}":
            case "DELETE role/{id}":
            case "PUT role/menu/{id}": {
                ObjectNode role = ROLES.get(id);
                if (role == null) {
                    res(ex, 404, "role not found", null);
                } else if ("DELETE".equals(method)) {
                    ROLES.remove(id);
                    res(ex, 200, "success", StubServer.JSON.getNodeFactory().booleanNode(true));
                } else {
                    if (path.startsWith("role/menu/")) {
                        role.put("menuIds", body.path("menuIds").asText());
                    } else if ("PUT".equals(method)) {
                        role.put("roleName", body.path("roleName").asText()).put("description", body.path("description").asText(null));
                    }
                    res(ex, 200, "success", role);
                }
                return;
            }
            case "POST adminUser":
            case "PUT adminUser": {
                String mobile = body.path("mobile").asText();
                ObjectNode user = "PUT".equals(method) ? USERS.get(body.path("id").asInt()) : USERS.values().stream()
                        .filter(u -> mobile.equals(u.path("mobile").asText())).findFirst().orElse(null);
                if (mobile.isEmpty() || ("PUT".equals(method) && user == null)) {
                    res(ex, mobile.isEmpty() ? 400 : 404, mobile.isEmpty() ? "mobile is required" : "user not found", null);
                    return;
                }
                if (user == null) {
                    user = StubServer.JSON.createObjectNode().put("id", IDS.incrementAndGet()).put("status", 1).put("roles", "");
                    USERS.put(user.get("id").asInt(), user);
                }
                user.put("mobile", mobile).put("nickname", body.path("nickname").asText()).put("orgs", body.path("orgs").asText(""));
                res(ex, 200, "success", StubServer.JSON.createObjectNode().put("uid", user.get("id").asInt()));
                return;
            }
            case "GET adminUser": {
                List<String> ids = Arrays.asList(q.getOrDefault("ids", "").split(","));
                ArrayNode list = StubServer.JSON.createArrayNode();
                USERS.values().stream().filter(u -> ids.contains(u.path("id").asText())).forEach(u -> list.add(withOrgs(u)));
                ObjectNode page = StubServer.JSON.createObjectNode().put("total", list.size());
                page.set("userList", list);
                res(ex, 200, "success", page);
                return;
            }
            case "GET adminUser/{id}":
            case "DELETE adminUser/{id}":
            case "PUT adminUser/on/{id}":
            case "PUT adminUser/role/{id}": {
                ObjectNode user = USERS.get(id);
                if (user == null) {
                    res(ex, 404, "user not found", null);
                } else if ("GET".equals(method)) {
                    res(ex, 200, "success", withOrgs(user));
                } else {
                    if ("DELETE".equals(method)) {
                        USERS.remove(id);
                    } else if (path.startsWith("adminUser/on/")) {
                        user.put("status", body.path("status").asInt());
                    } else {
                        user.put("roles", body.path("roles").asText());
                    }
                    res(ex, 200, "success", StubServer.JSON.getNodeFactory().booleanNode(true));
                }
                return;
            }
            case "GET adminUser/menu/getMenuInfo": {
                ObjectNode user = USERS.get(token.path("userId").asInt());
                List<String> roles = user == null ? new ArrayList<>() : Arrays.asList(user.path("roles").asText().split(","));
                String menuIds = ROLES.values().stream().filter(r -> roles.contains(r.path("id").asText()))
                        .map(r -> r.path("menuIds").asText()).collect(Collectors.joining());
                res(ex, 200, "success", tree(data("menus"), m -> menuIds.contains("/" + m.path("id").asText() + "/"), "children"));
                return;
            }
            case "PUT user/unionId":
                data("unionIds").add((ObjectNode) body);
                res(ex, 200, "success", null);
                return;
            case "POST order/create": {
                String no = body.path("scrm_order_number").asText();
                if (no.isEmpty() || find("orders", no) != null) {
                    res(ex, 400, no.isEmpty() ? "scrm_order_number is required" : "order exists: " + no, null);
                    return;
                }
                data("orders").add((ObjectNode) body);
                res(ex, 200, "success", null);
                return;
            }
            case "POST order/refund": {
                if (find("orders", body.path("scrm_order_number").asText()) == null) {
                    res(ex, 404, "order not found", null);
                    return;
                }
                data("refunds").add((ObjectNode) body);
                res(ex, 200, "success", null);
                return;
            }
            case "POST shop/isBuy": {
                boolean bought = data("orders").stream().anyMatch(o -> o.path("mobile").asText().equals(body.path("mobile").asText())
                        && o.path("shop_id").asText().equals(body.path("shop_id").asText()) && o.path("pay_status").asInt() == 1
                        && find("refunds", o.path("scrm_order_number").asText()) == null);
                res(ex, 200, "success", StubServer.JSON.createObjectNode().put("isCanBuy", bought ? 2 : 1)
                        .put("message", bought ? "already bought" : ""));
                return;
            }
            case "GET courseList": {
                String title = q.getOrDefault("title", "");
                List<ObjectNode> all = data("courses").stream().filter(c -> c.path("title").asText().contains(title)).collect(Collectors.toList());
                int limit = Integer.parseInt(q.getOrDefault("limit", "10").replace(",", ""));
                int from = Math.min(all.size(), (Integer.parseInt(q.getOrDefault("page", "1").replace(",", "")) - 1) * limit);
                ObjectNode page = StubServer.JSON.createObjectNode().put("total", all.size());
                page.set("list", StubServer.JSON.valueToTree(all.subList(from, Math.min(all.size(), from + limit))));
                res(ex, 200, "success", page);
                return;
            }
            case "GET signType/list":
                res(ex, 200, "success", StubServer.JSON.valueToTree(data("signTypes")));
                return;
            case "GET regionList":
                res(ex, 200, "success", tree(data("regions"), r -> true, "child"));
                return;
            case "GET schoolRegion": {
                List<String> ids = Arrays.asList(q.getOrDefault("school_id", "").split(","));
                ArrayNode list = StubServer.JSON.createArrayNode();
                for (ObjectNode s : data("schools")) {
                    ObjectNode region = find("regions", s.path("regionId").asText());
                    if (ids.contains(s.path("id").asText()) && region != null) {
                        list.addObject().put("id", region.path("id").asLong()).put("orgName", region.path("orgName").asText())
                                .put("schoolId", s.path("id").asLong());
                    }
                }
                res(ex, 200, "success", list);
                return;
            }
            case "POST adminUserUnbind":
                data("unbinds").add((ObjectNode) body);
                res(ex, 200, "success", null);
                return;
            case "POST schoolExamType":
            case "POST schoolExamTypeList": {
                List<String> ids = Arrays.asList(body.path("ids").asText("").split(","));
                boolean byIds = path.endsWith("List");
                res(ex, 200, "success", StubServer.JSON.valueToTree(data("examTypes").stream().filter(e -> byIds
                        ? ids.contains(e.path("id").asText()) : e.path("pid").asLong() == body.path("examType").asLong())
                        .collect(Collectors.toList())));
                return;
            }
            default:
                res(ex, 404, "no such api: " + method + " " + path, null);
        }
    }

    /** The Scrm-Token header opened, or null. */
    static JsonNode token(HttpExchange ex) {
        String t = ex.getRequestHeaders().getFirst("Scrm-Token");
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(System.getProperty("netschool.secret", "").getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return StubServer.JSON.readTree(new String(cipher.doFinal(Base64.getUrlDecoder().decode(t)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** The object of that kind whose id (or scrm_order_number) is key, or null. */
    static ObjectNode find(String kind, String key) {
        return data(kind).stream().filter(o -> key.equals(o.path("id").asText()) || key.equals(o.path("scrm_order_number").asText()))
                .findFirst().orElse(null);
    }

    /** A user with its schools (orgs, comma-separated ids) as orgList. */
    static ObjectNode withOrgs(ObjectNode user) {
        ObjectNode copy = user.deepCopy();
        ArrayNode orgs = copy.putArray("orgList");
        for (String org : user.path("orgs").asText("").split(",")) {
            ObjectNode school = org.isEmpty() ? null : find("schools", org);
            if (school != null) {
                orgs.addObject().put("id", school.path("id").asInt()).put("org_name", school.path("orgName").asText());
            }
        }
        return copy;
    }

    /** The objects kept by the filter as a tree on pid (0 or absent is a root), children under the given name. */
    static ArrayNode tree(List<ObjectNode> all, java.util.function.Predicate<ObjectNode> keep, String children) {
        Map<String, ObjectNode> byId = new java.util.LinkedHashMap<>();
        all.stream().filter(keep).forEach(o -> byId.put(o.path("id").asText(), o.deepCopy()));
        ArrayNode roots = StubServer.JSON.createArrayNode();
        for (ObjectNode o : byId.values()) {
            ObjectNode parent = byId.get(o.path("pid").asText());
            if (parent == null) {
                roots.add(o);
            } else {
                (parent.has(children) ? (ArrayNode) parent.get(children) : parent.putArray(children)).add(o);
            }
        }
        return roots;
    }

    static void res(HttpExchange ex, int code, String msg, JsonNode data) throws IOException {
        ObjectNode r = StubServer.JSON.createObjectNode().put("code", code).put("msg", msg);
        r.set("data", data);
        StubServer.send(ex, 200, "application/json", r.toString());
    }
}
