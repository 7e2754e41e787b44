// Stand-in for WeChat Work's server API (access token, JS-SDK tickets, customer tags); not the real service.
package stubs.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WeWork {
    /** A corp's tag group: tag name to tag id, in the order added. */
    static class Group {
        final String id;
        /** Renamed by edit_corp_tag. */
        String name;
        final long createTime = System.currentTimeMillis() / 1000;
        final Map<String, String> tags = new LinkedHashMap<>();

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** corpId to its tag groups by name. */
    static final Map<String, Map<String, Group>> GROUPS = new ConcurrentHashMap<>();
    /** corpId/userid/external_userid to the tag ids the member has put on the customer. */
    static final Map<String, Set<String>> MARKS = new ConcurrentHashMap<>();
    static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/gettoken", WeWork::getToken);
        routes.put("/cgi-bin/get_jsapi_ticket", ex -> ticket(ex, "jsapi"));
        routes.put("/cgi-bin/ticket/get", ex -> ticket(ex, WeChat.query(ex, "type")));
        routes.put("/cgi-bin/externalcontact/add_corp_tag", WeWork::addCorpTag);
        routes.put("/cgi-bin/externalcontact/mark_tag", WeWork::markTag);
        // For tests: the tag ids a member has put on a customer.
        routes.put("/stub/wework/contact_tags", ex -> {
            Set<String> tags = MARKS.getOrDefault(key(WeChat.query(ex, "corpid"), WeChat.query(ex, "userid"),
                    WeChat.query(ex, "external_userid")), new TreeSet<>());
            WeChat.ok(ex, strings(tags));
        });
    }

    /** Tokens carry their corp id (hex), so they stay valid across restarts of this server. */
    static void getToken(HttpExchange ex) throws IOException {
        String corpId = WeChat.query(ex, "corpid");
        // Any non-empty secret other than "null" is taken for any corp id here, whereas the real
        // gettoken refuses a secret that does not belong to the corp.
        String secret = WeChat.query(ex, "corpsecret");
        if (corpId == null || corpId.isEmpty() || "null".equals(corpId)) {
            WeChat.error(ex, 40013, "invalid corpid");
        } else if (secret == null || secret.isEmpty() || "null".equals(secret)) {
            WeChat.error(ex, 40001, "invalid secret");
        } else {
            String token = "wwat_" + hex(corpId) + "_" + UUID.randomUUID().toString().replace("-", "");
            // The token is said to last 7200 seconds, but corpOf never looks at its age, so here
            // it keeps working for as long as it is used; a real token stops working once it
            // expires.
            WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\",\"access_token\":\"" + token + "\",\"expires_in\":7200}");
        }
    }

    static void ticket(HttpExchange ex, String type) throws IOException {
        if (corpOf(ex) == null) {
            WeChat.error(ex, 40014, "invalid access_token");
        } else if (!"jsapi".equals(type) && !"agent_config".equals(type)) {
            WeChat.error(ex, 40004, "invalid type");
        } else {
            WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\",\"ticket\":\"" + type + "_"
                    + UUID.randomUUID().toString().replace("-", "") + "\",\"expires_in\":7200}");
        }
    }

    /**
     * Adds the tags to the group given by group_id, else to the named group (made when absent); an
     * unknown group_id is refused (40068), a tag name already in the group too (40071).
     */
    static void addCorpTag(HttpExchange ex) throws IOException {
        String corpId = corpOf(ex);
        String body = StubServer.body(ex);
        String groupName = WeChat.field(body, "group_name");
        String groupId = WeChat.field(body, "group_id");
        List<String> names = new ArrayList<>();
        Matcher arr = Pattern.compile("\"tag\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL).matcher(body);
        if (arr.find()) {
            Matcher obj = Pattern.compile("\\{([^{}]*)\\}").matcher(arr.group(1));
            while (obj.find()) {
                names.add(WeChat.field(obj.group(1), "name"));
            }
        }
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if ((groupName == null && groupId == null) || names.isEmpty() || names.contains(null)) {
            WeChat.error(ex, 40058, "group_name and tag name are required");
            return;
        }
        Map<String, Group> groups = GROUPS.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>());
        StringBuilder tags = new StringBuilder();
        Group group;
        synchronized (groups) {
            group = groupId == null ? groups.computeIfAbsent(groupName, n -> new Group("et" + SEQ.incrementAndGet(), n))
                    : groups.values().stream().filter(g -> g.id.equals(groupId)).findFirst().orElse(null);
            if (group == null) {
                WeChat.error(ex, 40068, "invalid tag group id");
                return;
            }
            for (String name : names) {
                if (group.tags.containsKey(name)) {
                    WeChat.error(ex, 40071, "UserTag Name Already Exist");
                    return;
                }
            }
            long now = System.currentTimeMillis() / 1000;
            for (String name : names) {
                String id = "et" + SEQ.incrementAndGet();
                group.tags.put(name, id);
                // The group and each tag always come back with order 0, because any order values
                // in the request are ignored here; the real add_corp_tag accepts an order for the
                // group and for each tag.
                tags.append(tags.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"name\":\"")
                        .append(name).append("\",\"create_time\":").append(now).append(",\"order\":0}");
            }
        }
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\",\"tag_group\":{\"group_id\":\"" + group.id + "\",\"group_name\":\""
                + group.name + "\",\"create_time\":" + group.createTime + ",\"order\":0,\"tag\":[" + tags + "]}}");
    }

    /** Adds and removes tags a member has on a customer; tag ids unknown to the corp are refused (40068). */
    static void markTag(HttpExchange ex) throws IOException {
        String corpId = corpOf(ex);
        String body = StubServer.body(ex);
        String userId = WeChat.field(body, "userid");
        String externalUserId = WeChat.field(body, "external_userid");
        List<String> add = array(body, "add_tag");
        List<String> remove = array(body, "remove_tag");
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (userId == null || externalUserId == null || (add.isEmpty() && remove.isEmpty())) {
            WeChat.error(ex, 40058, "userid, external_userid and a tag are required");
            return;
        }
        Set<String> known = new TreeSet<>();
        GROUPS.getOrDefault(corpId, new ConcurrentHashMap<>()).values().forEach(g -> known.addAll(g.tags.values()));
        List<String> all = new ArrayList<>(add);
        all.addAll(remove);
        if (!known.containsAll(all)) {
            WeChat.error(ex, 40068, "invalid tagid");
            return;
        }
        // Any userid and external_userid pair is accepted here, whereas the real mark_tag requires
        // the customer to be an external contact of that member.
        Set<String> marks = MARKS.computeIfAbsent(key(corpId, userId, externalUserId), k -> new TreeSet<>());
        synchronized (marks) {
            marks.addAll(add);
            marks.removeAll(remove);
        }
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    /** The corp id an access token was issued to, or null for an unknown token. */
    static String corpOf(HttpExchange ex) {
        String token = WeChat.query(ex, "access_token");
        // A token of this shape passes whether or not it was ever issued, because nothing here
        // records issued tokens; the real service accepts only tokens it has issued.
        Matcher m = Pattern.compile("^wwat_([0-9a-f]+)_[0-9a-f]{32}$").matcher(token == null ? "" : token);
        if (!m.find() || m.group(1).length() % 2 != 0) {
            return null;
        }
        byte[] b = new byte[m.group(1).length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(m.group(1).substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String key(String corpId, String userId, String externalUserId) {
        return corpId + "/" + userId + "/" + externalUserId;
    }

    /** The strings of a JSON array field; empty when absent. */
    static List<String> array(String json, String name) {
        List<String> list = new ArrayList<>();
        Matcher arr = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (arr.find()) {
            Matcher item = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(arr.group(1));
            while (item.find()) {
                list.add(item.group(1));
            }
        }
        return list;
    }

    static String strings(Set<String> values) {
        StringBuilder sb = new StringBuilder("[");
        for (String v : values) {
            sb.append(sb.length() == 1 ? "" : ",").append('"').append(v).append('"');
        }
        return sb.append(']').toString();
    }
}
