// Stand-in for WeChat Work's customer-contact statistics API (members' contact behaviour, group chats by owner); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WeChat Work counts what members do; here a test records a member's (or a group owner's) figures of a
 * day through /stub/wework/statistic/..., and the API answers them per day or summed over the period asked.
 */
class WeWorkStatistic {
    static final String[] BEHAVIOR = {"chat_cnt", "message_cnt", "negative_feedback_cnt", "new_apply_cnt", "new_contact_cnt"};
    static final String[] GROUP = {"new_chat_cnt", "chat_total", "chat_has_msg", "new_member_cnt", "member_total",
        "member_has_msg", "msg_total"};

    /** corpId/userid/day start (seconds) to the figures recorded for that day. */
    static final Map<String, JsonNode> BEHAVIOR_DAYS = new ConcurrentHashMap<>();
    static final Map<String, JsonNode> GROUP_DAYS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/externalcontact/get_user_behavior_data", WeWorkStatistic::userBehavior);
        routes.put("/cgi-bin/externalcontact/groupchat/statistic", WeWorkStatistic::groupStatistic);
        // For tests: a member's figures of a day (corpid, userid, stat_time and the figures of behavior_data).
        routes.put("/stub/wework/statistic/user_behavior", ex -> record(ex, "userid", BEHAVIOR_DAYS));
        // For tests: a group owner's figures of a day (corpid, owner, stat_time and the figures of groupchat/statistic).
        routes.put("/stub/wework/statistic/groupchat", ex -> record(ex, "owner", GROUP_DAYS));
    }

    /** One entry a day of the period (at most 30 days), the members' figures summed; reply figures only on days with chats. */
    static void userBehavior(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        // Only userid is read and partyid is ignored, whereas WeChat Work also counts the members
        // of the departments partyid names.
        Set<String> users = strings(body.path("userid"));
        long start = body.path("start_time").asLong(0);
        long end = body.path("end_time").asLong(0);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (users.isEmpty()) {
            WeChat.error(ex, 40058, "userid or partyid is required");
            return;
        }
        if (start <= 0 || end < start || dayStart(end) - dayStart(start) > 30 * 86400L) {
            WeChat.error(ex, 40058, "invalid start_time or end_time");
            return;
        }
        ObjectNode out = ok();
        ArrayNode days = out.putArray("behavior_data");
        for (long day = dayStart(start); day <= dayStart(end); day += 86400L) {
            ObjectNode entry = days.addObject().put("stat_time", day);
            long[] sums = new long[BEHAVIOR.length];
            double replyPercentage = 0;
            long replyTime = 0;
            int replied = 0;
            for (String user : users) {
                JsonNode d = BEHAVIOR_DAYS.get(corpId + "/" + user + "/" + day);
                if (d == null) {
                    continue;
                }
                for (int i = 0; i < BEHAVIOR.length; i++) {
                    sums[i] += d.path(BEHAVIOR[i]).asLong(0);
                }
                if (d.path("chat_cnt").asLong(0) > 0) {
                    replyPercentage += d.path("reply_percentage").asDouble(0);
                    replyTime += d.path("avg_reply_time").asLong(0);
                    replied++;
                }
            }
            for (int i = 0; i < BEHAVIOR.length; i++) {
                entry.put(BEHAVIOR[i], sums[i]);
            }
            if (replied > 0) {
                entry.put("reply_percentage", Math.round(replyPercentage / replied * 100) / 100.0);
                entry.put("avg_reply_time", Math.round((double) replyTime / replied));
            }
        }
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    /** Each owner asked about that has figures in the period (days day_begin_time to day_end_time), summed. */
    static void groupStatistic(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        Set<String> owners = strings(body.path("owner_filter").path("userid_list"));
        long begin = body.path("day_begin_time").asLong(0);
        long end = body.path("day_end_time").asLong(begin);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (begin <= 0 || end < begin || owners.isEmpty() || owners.size() > 100) {
            WeChat.error(ex, 40058, "day_begin_time and 1 to 100 owners are required");
            return;
        }
        ObjectNode out = ok();
        ArrayNode items = out.putArray("items");
        for (String owner : owners) {
            long[] sums = new long[GROUP.length];
            boolean any = false;
            for (long day = dayStart(begin); day <= dayStart(end); day += 86400L) {
                JsonNode d = GROUP_DAYS.get(corpId + "/" + owner + "/" + day);
                if (d != null) {
                    any = true;
                    for (int i = 0; i < GROUP.length; i++) {
                        sums[i] += d.path(GROUP[i]).asLong(0);
                    }
                }
            }
            if (any) {
                ObjectNode data = items.addObject().put("owner", owner).putObject("data");
                for (int i = 0; i < GROUP.length; i++) {
                    data.put(GROUP[i], sums[i]);
                }
            }
        }
        // offset and limit are ignored: every owner with figures comes back in one reply and
        // next_offset is just their count, whereas WeChat Work pages the items by limit.
        out.put("total", items.size()).put("next_offset", items.size());
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    static void record(HttpExchange ex, String who, Map<String, JsonNode> days) throws IOException {
        JsonNode body = StubServer.json(ex);
        String corpId = WeWorkService.text(body, "corpid");
        String user = WeWorkService.text(body, who);
        long statTime = body.path("stat_time").asLong(0);
        if (corpId == null || user == null || statTime <= 0) {
            WeChat.error(ex, 40058, "corpid, " + who + " and stat_time are required");
            return;
        }
        days.put(corpId + "/" + user + "/" + dayStart(statTime), body);
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    /** The start of the day (in this machine's time zone, as the program's) of a time in seconds. */
    static long dayStart(long seconds) {
        long offset = TimeZone.getDefault().getOffset(seconds * 1000L) / 1000L;
        return (seconds + offset) / 86400L * 86400L - offset;
    }

    static Set<String> strings(JsonNode array) {
        Set<String> set = new LinkedHashSet<>();
        for (JsonNode n : array) {
            if (n.isTextual() && !n.asText().isEmpty()) {
                set.add(n.asText());
            }
        }
        return set;
    }

    static ObjectNode ok() {
        return StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
    }
}
