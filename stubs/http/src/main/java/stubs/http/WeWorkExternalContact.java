// Stand-in for WeChat Work's server API (a member's remark on a customer; renaming and deleting corp customer tags); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class WeWorkExternalContact {
    /** corpId/userid/external_userid to the member's remark of the customer (remark, description, remark_mobiles). */
    static final Map<String, ObjectNode> REMARKS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/externalcontact/remark", WeWorkExternalContact::remark);
        routes.put("/cgi-bin/externalcontact/edit_corp_tag", WeWorkExternalContact::editCorpTag);
        routes.put("/cgi-bin/externalcontact/del_corp_tag", WeWorkExternalContact::delCorpTag);
        // For tests: the remark a member has set on a customer ({} when none).
        routes.put("/stub/wework/contact_remark", ex -> {
            ObjectNode remark = REMARKS.get(WeWork.key(WeChat.query(ex, "corpid"), WeChat.query(ex, "userid"),
                    WeChat.query(ex, "external_userid")));
            WeChat.ok(ex, remark == null ? "{}" : remark.toString());
        });
    }

    /** Sets the fields given (the others stay); at most 5 remark mobiles. */
    static void remark(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        String userId = body.path("userid").asText(null);
        String externalUserId = body.path("external_userid").asText(null);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (userId == null || externalUserId == null) {
            WeChat.error(ex, 40058, "userid and external_userid are required");
            return;
        }
        if (body.path("remark_mobiles").size() > 5) {
            WeChat.error(ex, 40058, "remark_mobiles exceeds 5");
            return;
        }
        ObjectNode remark = REMARKS.computeIfAbsent(WeWork.key(corpId, userId, externalUserId), k -> StubServer.JSON.createObjectNode());
        synchronized (remark) {
            // Only these four fields are kept, so a remark_pic_mediaid in the body is dropped
            // here, while the real service sets the customer's remark picture from it.
            for (String field : new String[]{"remark", "description", "remark_company", "remark_mobiles"}) {
                if (body.has(field)) {
                    remark.set(field, body.get(field));
                }
            }
        }
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    /** Renames the tag or tag group with the id; a name its group (or another group) already has is refused (40071). */
    static void editCorpTag(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        String id = body.path("id").asText(null);
        // The real edit_corp_tag also takes an order for the tag or group, but this stub reads
        // only id and name and ignores any order sent.
        String name = body.path("name").asText(null);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (id == null || name == null || name.isEmpty()) {
            WeChat.error(ex, 40058, "id and name are required");
            return;
        }
        Map<String, WeWork.Group> groups = WeWork.GROUPS.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>());
        synchronized (groups) {
            for (WeWork.Group g : groups.values()) {
                if (g.id.equals(id)) {
                    if (!g.name.equals(name) && groups.containsKey(name)) {
                        WeChat.error(ex, 40071, "UserTag Name Already Exist");
                        return;
                    }
                    groups.remove(g.name);
                    g.name = name;
                    groups.put(name, g);
                    WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
                    return;
                }
                String oldName = g.tags.entrySet().stream().filter(e -> e.getValue().equals(id)).map(Map.Entry::getKey)
                        .findFirst().orElse(null);
                if (oldName != null) {
                    if (!oldName.equals(name) && g.tags.containsKey(name)) {
                        WeChat.error(ex, 40071, "UserTag Name Already Exist");
                        return;
                    }
                    Map<String, String> renamed = new LinkedHashMap<>();
                    g.tags.forEach((n, tagId) -> renamed.put(n.equals(oldName) ? name : n, tagId));
                    g.tags.clear();
                    g.tags.putAll(renamed);
                    WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
                    return;
                }
            }
        }
        WeChat.error(ex, 40068, "invalid tagid");
    }

    /** Deletes the tag groups (with their tags) and the tags; customers lose them too. Unknown ids are refused (40068). */
    static void delCorpTag(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        Set<String> groupIds = new HashSet<>();
        body.path("group_id").forEach(n -> groupIds.add(n.asText()));
        Set<String> tagIds = new HashSet<>();
        body.path("tag_id").forEach(n -> tagIds.add(n.asText()));
        if (groupIds.isEmpty() && tagIds.isEmpty()) {
            WeChat.error(ex, 40058, "tag_id or group_id is required");
            return;
        }
        Map<String, WeWork.Group> groups = WeWork.GROUPS.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>());
        Set<String> removed = new HashSet<>();
        synchronized (groups) {
            Set<String> knownGroups = new HashSet<>();
            Set<String> knownTags = new HashSet<>();
            groups.values().forEach(g -> {
                knownGroups.add(g.id);
                knownTags.addAll(g.tags.values());
            });
            if (!knownGroups.containsAll(groupIds) || !knownTags.containsAll(tagIds)) {
                WeChat.error(ex, 40068, "invalid tagid");
                return;
            }
            for (Iterator<WeWork.Group> it = groups.values().iterator(); it.hasNext(); ) {
                WeWork.Group g = it.next();
                if (groupIds.contains(g.id)) {
                    removed.addAll(g.tags.values());
                    it.remove();
                    continue;
                }
                g.tags.values().removeIf(tagId -> {
                    boolean gone = tagIds.contains(tagId);
                    if (gone) {
                        removed.add(tagId);
                    }
                    return gone;
                });
            }
        }
        WeWork.MARKS.forEach((key, marks) -> {
            if (key.startsWith(corpId + "/")) {
                synchronized (marks) {
                    marks.removeAll(removed);
                }
            }
        });
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }
}
