// Stand-in for WeChat Work's server API (a corp's members, departments, app visible range, customers, customer group chats and
// tag list, as the program's sync jobs read them); not the real service. The /stub/wework/... routes let a test fill a corp.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class WeWorkContacts {
    /** corpId to its departments, members, customers (external_contact with follow_user) and group chats, by id. */
    static final Map<String, Map<String, ObjectNode>> DEPTS = new ConcurrentHashMap<>();
    static final Map<String, Map<String, ObjectNode>> USERS = new ConcurrentHashMap<>();
    static final Map<String, Map<String, ObjectNode>> CUSTOMERS = new ConcurrentHashMap<>();
    static final Map<String, Map<String, ObjectNode>> CHATS = new ConcurrentHashMap<>();
    /** corpId/agentid to the app (with allow_userinfos and allow_partys). */
    static final Map<String, ObjectNode> AGENTS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/user/get", ex -> withCorp(ex, corp -> {
            ObjectNode user = of(USERS, corp).get(WeChat.query(ex, "userid"));
            if (user == null) {
                WeChat.error(ex, 60111, "userid not found");
            } else {
                WeChat.ok(ex, ok().setAll(user).toString());
            }
        }));
        routes.put("/cgi-bin/user/list", ex -> withCorp(ex, corp -> {
            Set<Integer> depts = new HashSet<>();
            int root = Integer.parseInt(WeChat.query(ex, "department_id"));
            depts.add(root);
            if ("1".equals(WeChat.query(ex, "fetch_child"))) {
                depts.addAll(below(corp, root));
            }
            ArrayNode list = StubServer.JSON.createArrayNode();
            of(USERS, corp).values().stream().filter(u -> inAny(u.path("department"), depts)).forEach(list::add);
            WeChat.ok(ex, ok().set("userlist", list).toString());
        }));
        routes.put("/cgi-bin/user/update", ex -> withCorp(ex, corp -> {
            JsonNode body = StubServer.json(ex);
            ObjectNode user = of(USERS, corp).get(body.path("userid").asText());
            if (user == null) {
                WeChat.error(ex, 60111, "userid not found");
                return;
            }
            // Only department is changed here, unlike WeChat Work's user/update, which also
            // applies the other fields it is given, such as name or mobile.
            if (body.has("department")) {
                user.set("department", body.get("department"));
            }
            WeChat.ok(ex, ok().toString());
        }));
        routes.put("/cgi-bin/department/list", ex -> withCorp(ex, corp -> {
            String id = WeChat.query(ex, "id");
            Set<Integer> ids = null;
            if (id != null && !id.isEmpty()) {
                ids = below(corp, Integer.parseInt(id));
                ids.add(Integer.parseInt(id));
            }
            ArrayNode list = StubServer.JSON.createArrayNode();
            for (ObjectNode d : of(DEPTS, corp).values()) {
                if (ids == null || ids.contains(d.path("id").asInt())) {
                    list.add(d);
                }
            }
            WeChat.ok(ex, ok().set("department", list).toString());
        }));
        routes.put("/cgi-bin/department/create", ex -> withCorp(ex, corp -> {
            ObjectNode dept = (ObjectNode) StubServer.json(ex);
            Map<String, ObjectNode> depts = of(DEPTS, corp);
            if (!dept.has("id")) {
                dept.put("id", depts.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
            }
            depts.put(dept.path("id").asText(), dept);
            WeChat.ok(ex, ok().put("id", dept.path("id").asInt()).toString());
        }));
        routes.put("/cgi-bin/department/delete", ex -> withCorp(ex, corp -> {
            String id = WeChat.query(ex, "id");
            boolean hasMembers = of(USERS, corp).values().stream()
                    .anyMatch(u -> inAny(u.path("department"), java.util.Collections.singleton(Integer.parseInt(id))));
            if (hasMembers || !below(corp, Integer.parseInt(id)).isEmpty()) {
                WeChat.error(ex, 60005, "department contains users or sub departments");
            } else if (of(DEPTS, corp).remove(id) == null) {
                WeChat.error(ex, 60123, "invalid party id");
            } else {
                WeChat.ok(ex, ok().toString());
            }
        }));
        routes.put("/cgi-bin/agent/get", ex -> withCorp(ex, corp -> {
            ObjectNode agent = AGENTS.get(corp + "/" + WeChat.query(ex, "agentid"));
            if (agent == null) {
                WeChat.error(ex, 301002, "invalid agentid");
            } else {
                WeChat.ok(ex, ok().setAll(agent).toString());
            }
        }));
        // Open userids are derived from the userid, so any token of the corp's apps gives the same ones.
        routes.put("/cgi-bin/batch/userid_to_openuserid", ex -> {
            // Unlike WeChat Work, this route checks no access token and converts every userid it
            // gets, so its answer never holds an invalid_userid_list for unknown members.
            ArrayNode list = StubServer.JSON.createArrayNode();
            for (JsonNode id : StubServer.json(ex).path("userid_list")) {
                list.addObject().put("userid", id.asText()).put("open_userid", openUserId(id.asText()));
            }
            WeChat.ok(ex, ok().set("open_userid_list", list).toString());
        });
        routes.put("/cgi-bin/externalcontact/list", ex -> withCorp(ex, corp -> {
            String userId = WeChat.query(ex, "userid");
            ArrayNode ids = StubServer.JSON.createArrayNode();
            of(CUSTOMERS, corp).forEach((id, c) -> {
                for (JsonNode f : c.path("follow_user")) {
                    if (userId.equals(f.path("userid").asText())) {
                        ids.add(id);
                        break;
                    }
                }
            });
            WeChat.ok(ex, ok().set("external_userid", ids).toString());
        }));
        // One page holds all the customer's members, so next_cursor is always empty.
        routes.put("/cgi-bin/externalcontact/get", ex -> withCorp(ex, corp -> {
            ObjectNode c = of(CUSTOMERS, corp).get(WeChat.query(ex, "external_userid"));
            if (c == null) {
                WeChat.error(ex, 84061, "not external contact");
            } else {
                WeChat.ok(ex, ((ObjectNode) ok().setAll(c)).put("next_cursor", "").toString());
            }
        }));
        routes.put("/cgi-bin/externalcontact/groupchat/list", ex -> withCorp(ex, corp -> {
            JsonNode body = StubServer.json(ex);
            Set<String> owners = new HashSet<>();
            body.path("owner_filter").path("userid_list").forEach(o -> owners.add(o.asText()));
            List<String> ids = new ArrayList<>(of(CHATS, corp).keySet());
            java.util.Collections.sort(ids);
            ids.removeIf(id -> !owners.isEmpty() && !owners.contains(of(CHATS, corp).get(id).path("owner").asText()));
            int from = body.path("cursor").asText("").isEmpty() ? 0 : Integer.parseInt(body.path("cursor").asText());
            // WeChat Work requires limit and caps it at 1000; this stub takes 100 when it is
            // missing and caps nothing above. status_filter is ignored and every chat is listed
            // with status 0.
            int to = Math.min(ids.size(), from + Math.max(1, body.path("limit").asInt(100)));
            ArrayNode list = StubServer.JSON.createArrayNode();
            for (String id : ids.subList(Math.min(from, to), to)) {
                list.addObject().put("chat_id", id).put("status", 0);
            }
            WeChat.ok(ex, ok().put("next_cursor", to < ids.size() ? String.valueOf(to) : "").set("group_chat_list", list).toString());
        }));
        routes.put("/cgi-bin/externalcontact/groupchat/get", ex -> withCorp(ex, corp -> {
            ObjectNode chat = of(CHATS, corp).get(StubServer.json(ex).path("chat_id").asText());
            if (chat == null) {
                WeChat.error(ex, 701008, "chat not found");
            } else {
                WeChat.ok(ex, ok().set("group_chat", chat).toString());
            }
        }));
        routes.put("/cgi-bin/externalcontact/get_corp_tag_list", ex -> withCorp(ex, corp -> {
            JsonNode body = StubServer.json(ex);
            Set<String> tagIds = new HashSet<>();
            body.path("tag_id").forEach(t -> tagIds.add(t.asText()));
            Set<String> groupIds = new HashSet<>();
            body.path("group_id").forEach(g -> groupIds.add(g.asText()));
            ArrayNode groups = StubServer.JSON.createArrayNode();
            for (WeWork.Group g : WeWork.GROUPS.getOrDefault(corp, new ConcurrentHashMap<>()).values()) {
                if (!groupIds.isEmpty() && !groupIds.contains(g.id)) {
                    continue;
                }
                // order is always 0 here and each tag takes its group's create_time, where WeChat
                // Work gives the order and creation time set for each group and each tag.
                ObjectNode group = StubServer.JSON.createObjectNode().put("group_id", g.id).put("group_name", g.name)
                        .put("create_time", g.createTime).put("order", 0);
                ArrayNode tags = group.putArray("tag");
                g.tags.forEach((name, id) -> {
                    if (tagIds.isEmpty() || tagIds.contains(id)) {
                        tags.addObject().put("id", id).put("name", name).put("create_time", g.createTime).put("order", 0);
                    }
                });
                if (tagIds.isEmpty() || tags.size() > 0) {
                    groups.add(group);
                }
            }
            WeChat.ok(ex, ok().set("tag_group", groups).toString());
        }));
        // For tests: puts a department, member, customer, group chat or app (the JSON body, as WeChat Work answers it) in a corp.
        routes.put("/stub/wework/put_department", ex -> put(ex, DEPTS, "id"));
        routes.put("/stub/wework/put_user", ex -> put(ex, USERS, "userid"));
        routes.put("/stub/wework/put_customer", ex -> {
            ObjectNode body = (ObjectNode) StubServer.json(ex);
            of(CUSTOMERS, WeChat.query(ex, "corpid")).put(body.path("external_contact").path("external_userid").asText(), body);
            WeChat.ok(ex, ok().toString());
        });
        routes.put("/stub/wework/put_chat", ex -> put(ex, CHATS, "chat_id"));
        routes.put("/stub/wework/put_agent", ex -> {
            ObjectNode body = (ObjectNode) StubServer.json(ex);
            AGENTS.put(WeChat.query(ex, "corpid") + "/" + body.path("agentid").asText(), body);
            WeChat.ok(ex, ok().toString());
        });
    }

    interface CorpHandler {
        void handle(String corpId) throws IOException;
    }

    static void withCorp(HttpExchange ex, CorpHandler handler) throws IOException {
        String corpId = WeWork.corpOf(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
        } else {
            handler.handle(corpId);
        }
    }

    static void put(HttpExchange ex, Map<String, Map<String, ObjectNode>> store, String idField) throws IOException {
        ObjectNode body = (ObjectNode) StubServer.json(ex);
        of(store, WeChat.query(ex, "corpid")).put(body.path(idField).asText(), body);
        WeChat.ok(ex, ok().toString());
    }

    static Map<String, ObjectNode> of(Map<String, Map<String, ObjectNode>> store, String corpId) {
        return store.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>());
    }

    static ObjectNode ok() {
        return StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
    }

    /** The ids of all departments below the given one. */
    static Set<Integer> below(String corpId, int id) {
        Set<Integer> found = new HashSet<>();
        boolean grew = true;
        while (grew) {
            grew = false;
            for (ObjectNode d : of(DEPTS, corpId).values()) {
                int parent = d.path("parentid").asInt();
                if ((parent == id || found.contains(parent)) && d.path("id").asInt() != id && found.add(d.path("id").asInt())) {
                    grew = true;
                }
            }
        }
        return found;
    }

    static boolean inAny(JsonNode departments, Set<Integer> ids) {
        for (JsonNode d : departments) {
            if (ids.contains(d.asInt())) {
                return true;
            }
        }
        return false;
    }

    static String openUserId(String userId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(userId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("wo");
            for (int i = 0; i < 12; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
