// Stand-in for WeChat Work's calendar and schedule API (oa/calendar/add and get, oa/schedule/add and del); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calendars and schedules are kept per corp (the corp the access token was issued to). A calendar needs an organizer and
 * a summary (errcode 40058); a schedule needs an organizer, a start before its end and a cal_id of the corp's calendars
 * (errcode 90457 for an unknown calendar); deleting an unknown schedule answers errcode 90500.
 * Test-only: /stub/wework/schedules?corpid lists the corp's schedules.
 */
class WeWorkCalendar {
    /** corpId/cal_id to the calendar, as added, with its cal_id. */
    static final Map<String, ObjectNode> CALENDARS = new ConcurrentHashMap<>();
    /** corpId/schedule_id to the schedule, as added, with its schedule_id. */
    static final Map<String, ObjectNode> SCHEDULES = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/oa/calendar/add", ex -> WeWorkContacts.withCorp(ex, corpId -> addCalendar(ex, corpId)));
        routes.put("/cgi-bin/oa/calendar/get", ex -> WeWorkContacts.withCorp(ex, corpId -> getCalendar(ex, corpId)));
        routes.put("/cgi-bin/oa/schedule/add", ex -> WeWorkContacts.withCorp(ex, corpId -> addSchedule(ex, corpId)));
        routes.put("/cgi-bin/oa/schedule/del", ex -> WeWorkContacts.withCorp(ex, corpId -> delSchedule(ex, corpId)));
        routes.put("/stub/wework/schedules", ex -> {
            String prefix = WeChat.query(ex, "corpid") + "/";
            ArrayNode out = StubServer.JSON.createArrayNode();
            SCHEDULES.forEach((k, v) -> {
                if (k.startsWith(prefix)) {
                    out.add(v);
                }
            });
            WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
        });
    }

    static void addCalendar(HttpExchange ex, String corpId) throws IOException {
        JsonNode calendar = StubServer.json(ex).path("calendar");
        if (calendar.path("organizer").asText("").isEmpty() || calendar.path("summary").asText("").isEmpty()) {
            WeChat.error(ex, 40058, "organizer and summary are required");
            return;
        }
        String calId = "wcjgewCwAA" + WeWorkService.uuid();
        ObjectNode stored = ((ObjectNode) calendar).deepCopy().put("cal_id", calId);
        CALENDARS.put(corpId + "/" + calId, stored);
        WeChat.ok(ex, WeWorkContacts.ok().put("cal_id", calId).toString());
    }

    static void getCalendar(HttpExchange ex, String corpId) throws IOException {
        ObjectNode out = WeWorkContacts.ok();
        ArrayNode list = out.putArray("calendar_list");
        for (JsonNode id : StubServer.json(ex).path("cal_id_list")) {
            ObjectNode calendar = CALENDARS.get(corpId + "/" + id.asText());
            if (calendar == null) {
                WeChat.error(ex, 90457, "calendar not found: " + id.asText());
                return;
            }
            list.add(calendar);
        }
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    static void addSchedule(HttpExchange ex, String corpId) throws IOException {
        JsonNode schedule = StubServer.json(ex).path("schedule");
        long start = schedule.path("start_time").asLong(0);
        if (schedule.path("organizer").asText("").isEmpty() || start <= 0 || schedule.path("end_time").asLong(0) <= start) {
            WeChat.error(ex, 40058, "organizer and a start_time before end_time are required");
            return;
        }
        String calId = schedule.path("cal_id").asText("");
        if (!calId.isEmpty() && !CALENDARS.containsKey(corpId + "/" + calId)) {
            WeChat.error(ex, 90457, "calendar not found: " + calId);
            return;
        }
        String scheduleId = "17c7d2bd9f20d652840f72f59e796AAA" + WeWorkService.uuid().substring(0, 8);
        SCHEDULES.put(corpId + "/" + scheduleId, ((ObjectNode) schedule).deepCopy().put("schedule_id", scheduleId));
        WeChat.ok(ex, WeWorkContacts.ok().put("schedule_id", scheduleId).toString());
    }

    static void delSchedule(HttpExchange ex, String corpId) throws IOException {
        String scheduleId = StubServer.json(ex).path("schedule_id").asText("");
        if (SCHEDULES.remove(corpId + "/" + scheduleId) == null) {
            WeChat.error(ex, 90500, "schedule not found: " + scheduleId);
            return;
        }
        WeChat.ok(ex, WeWorkContacts.ok().toString());
    }
}
