// Stand-in for Baijiacloud's live-class open API (rooms, students, playback, chat export, push/pull streams, relays) under a corp's domain /bjy; not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Form POSTs signed with partner_id, timestamp and sign (as Baijiacloud); answers {"code":0,"msg":...,"data":...}. Kept per
 * partner_id: rooms by room_id (times in epoch seconds, numbers as strings, as the room list gives them), students (users by
 * user_sn, with an id) and the students bound to each room, the relay rooms of each room, the chat messages of each room.
 * <ul>
 * <li>room/create?title&start_time&end_time[&type&max_users&is_private&is_push_live&template_name...]: a new room with its
 * admin, teacher and student codes (code 3 when end_time is not after start_time).</li>
 * <li>room/update, room/delete, room/info, room/getCode, room/setShareInfo, playback/getPlayerToken, live/getPushUrl,
 * live/getPullUrl ?room_id: code 1 "该房间不存在或已删除" for a room the partner does not have.</li>
 * <li>room/list?page&limit: the partner's rooms, oldest first.</li>
 * <li>live_report/exportChatMsg?room_id[&date=yyyy-MM-dd]: the room's chat messages (of that day).</li>
 * <li>user/batchAdd?user_json=[{user_sn,name,phone_number,password}]: the users, a user_sn seen before keeps its id.</li>
 * <li>class/bindStudentBatch, class/removeStudentBatch ?room_id&user_ids (comma-separated ids; code 4 for an unknown one);
 * class/getStudentList?room_id&page&page_size.</li>
 * <li>room_broadcast/list?room_id; room_broadcast/selectList?room_id[&query&page&page_size]: the partner's other rooms not
 * yet relayed, by title or room id; room_broadcast/add?room_id&broadcast_room_ids&is_auto,
 * room_broadcast/delete?room_id&broadcast_room_ids, room_broadcast/enable?room_id&broadcast_room_ids&is_auto (code 4 for a
 * room the partner does not have, or that is not relayed, on enable).</li>
 * <li>scrm/initAccount?secret: code 2 without the secret.</li>
 * </ul>
 * Test-only: /stub/bjy/live/chat (JSON {partner_id, room_id, user_number, user_name, user_role, content, time}) adds a
 * chat message; /stub/bjy/live/room?partner_id&room_id reads a room, with its students, share info and relays.
 */
class BaijiacloudLive {
    static final String PREFIX = "/bjy/openapi/";
    static final String NO_ROOM = "该房间不存在或已删除";
    static final String NO_API = "{\"code\":404,\"msg\":\"no such api\"}";
    static final AtomicLong IDS = new AtomicLong(700000);
    /** partner_id + "/" + room_id to the room. */
    static final Map<String, ObjectNode> ROOMS = new ConcurrentHashMap<>();
    /** partner_id + "/" + user_sn to the user ({id, user_sn, name, phone_number}). */
    static final Map<String, ObjectNode> USERS = new ConcurrentHashMap<>();
    /** partner_id + "/" + room_id to its chat messages. */
    static final Map<String, List<ObjectNode>> CHATS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        for (String api : new String[]{"room/", "playback/", "live_report/", "scrm/", "user/", "class/", "live/", "room_broadcast/"}) {
            routes.put(PREFIX + api, BaijiacloudLive::api);
        }
        routes.put("/stub/bjy/live/chat", BaijiacloudLive::addChat);
        routes.put("/stub/bjy/live/room", ex -> {
            ObjectNode room = ROOMS.get(WeChat.query(ex, "partner_id") + "/" + WeChat.query(ex, "room_id"));
            StubServer.send(ex, room == null ? 404 : 200, "application/json", room == null ? "{}" : StubServer.JSON.writeValueAsString(room));
        });
    }

    static void api(HttpExchange ex) throws IOException {
        String api = ex.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> p = Aliyun.form(StubServer.body(ex));
        String partner = p.get("partner_id");
        // Only the presence of timestamp and sign is checked in this stub; the sign is never
        // verified against the request, unlike Baijiacloud, which rejects a request whose
        // signature does not match.
        if (!"POST".equals(ex.getRequestMethod()) || partner == null || p.get("timestamp") == null || p.get("sign") == null) {
            BjySms.res(ex, 2, "partner_id, timestamp and sign are required", null);
            return;
        }
        switch (api) {
            case "room/create":
                createRoom(ex, partner, p);
                return;
            case "room/list":
                roomList(ex, partner, p);
                return;
            case "user/batchAdd":
                batchAddUsers(ex, partner, p);
                return;
            case "scrm/initAccount":
                if (BjySms.blank(p.get("secret"))) {
                    BjySms.res(ex, 2, "secret is required", null);
                } else {
                    BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode());
                }
                return;
            default:
        }
        ObjectNode room = ROOMS.get(partner + "/" + p.get("room_id"));
        if (room == null) {
            if (api.startsWith("scrm/") || api.startsWith("user/")) {
                StubServer.send(ex, 404, "application/json", NO_API);
                return;
            }
            BjySms.res(ex, 1, NO_ROOM, null);
            return;
        }
        switch (api) {
            case "room/update":
                for (String k : new String[]{"title", "start_time", "end_time", "max_users", "is_private", "is_push_live", "template_name"}) {
                    if (p.get(k) != null) {
                        room.put(k, p.get(k));
                    }
                }
                BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode().put("room_id", room.path("room_id").asText()));
                return;
            case "room/delete":
                ROOMS.remove(partner + "/" + room.path("room_id").asText());
                BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode().put("room_id", room.path("room_id").asText()));
                return;
            case "room/info":
                BjySms.res(ex, 0, "success", roomView(room));
                return;
            case "room/getCode":
                BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode().put("student_code", room.path("student_code").asText()));
                return;
            case "room/setShareInfo": {
                ObjectNode share = room.putObject("share_info");
                for (String k : new String[]{"title", "content", "img", "url"}) {
                    share.put(k, p.get(k));
                }
                BjySms.res(ex, 0, "success", share);
                return;
            }
            case "playback/getPlayerToken":
                BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode()
                        .put("token", "pb_" + WeWorkService.uuid()));
                return;
            case "live/getPushUrl": {
                String expire = format(System.currentTimeMillis() + 86400000L);
                // The push address points at the local host in this stub, unlike Baijiacloud,
                // which gives an address on its own streaming servers.
                BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode()
                        .put("push_url", "rtmp://127.0.0.1/live/" + room.path("room_id").asText() + "?key=" + Long.toHexString(IDS.incrementAndGet()))
                        .put("expire_time", expire));
                return;
            }
            case "live/getPullUrl":
                // The pull addresses point at the local host in this stub, unlike Baijiacloud,
                // which gives addresses on its own streaming servers.
                BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode()
                        .put("rtmp_url", "rtmp://127.0.0.1/live/" + room.path("room_id").asText())
                        .put("m3u8_url", "http://127.0.0.1/live/" + room.path("room_id").asText() + ".m3u8"));
                return;
            case "live_report/exportChatMsg": {
                ArrayNode list = StubServer.JSON.createArrayNode();
                String date = p.get("date");
                for (ObjectNode msg : CHATS.getOrDefault(partner + "/" + room.path("room_id").asText(), new ArrayList<>())) {
                    if (BjySms.blank(date) || msg.path("time").asText("").startsWith(date)) {
                        list.add(msg);
                    }
                }
                ObjectNode data = StubServer.JSON.createObjectNode();
                data.set("list", list);
                BjySms.res(ex, 0, "success", data);
                return;
            }
            case "class/bindStudentBatch":
            case "class/removeStudentBatch": {
                List<String> ids = Baijiacloud.list(p.get("user_ids"));
                ArrayNode students = room.withArray("students");
                for (String id : ids) {
                    if (userById(partner, id) == null) {
                        BjySms.res(ex, 4, "user not found: " + id, null);
                        return;
                    }
                }
                for (String id : ids) {
                    int at = indexOf(students, id);
                    if (api.endsWith("bindStudentBatch") && at < 0) {
                        students.add(id);
                    } else if (api.endsWith("removeStudentBatch") && at >= 0) {
                        students.remove(at);
                    }
                }
                BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode().put("room_id", room.path("room_id").asText()));
                return;
            }
            case "class/getStudentList": {
                List<JsonNode> all = new ArrayList<>();
                room.withArray("students").forEach(id -> {
                    ObjectNode user = userById(partner, id.asText());
                    if (user != null) {
                        all.add(user);
                    }
                });
                BjySms.res(ex, 0, "success", page(all, p.get("page"), p.get("page_size")));
                return;
            }
            case "room_broadcast/list": {
                ArrayNode list = StubServer.JSON.createArrayNode();
                room.with("relays").fields().forEachRemaining(e -> {
                    ObjectNode relayed = ROOMS.get(partner + "/" + e.getKey());
                    list.addObject().put("room_id", room.path("room_id").asText()).put("broadcast_room_id", e.getKey())
                            .put("title", relayed == null ? "" : relayed.path("title").asText())
                            .put("is_auto", e.getValue().asText())
                            .put("start_time", relayed == null ? "" : dateTime(relayed.path("start_time").asText()))
                            .put("end_time", relayed == null ? "" : dateTime(relayed.path("end_time").asText()));
                });
                ObjectNode data = StubServer.JSON.createObjectNode();
                data.set("list", list);
                BjySms.res(ex, 0, "success", data);
                return;
            }
            case "room_broadcast/selectList": {
                List<JsonNode> all = new ArrayList<>();
                String query = p.get("query");
                partnerRooms(partner).forEach(other -> {
                    String id = other.path("room_id").asText();
                    if (!id.equals(room.path("room_id").asText()) && !room.with("relays").has(id)
                            && (BjySms.blank(query) || id.contains(query) || other.path("title").asText().contains(query))) {
                        all.add(StubServer.JSON.createObjectNode().put("room_id", id).put("title", other.path("title").asText())
                                .put("start_time", dateTime(other.path("start_time").asText()))
                                .put("end_time", dateTime(other.path("end_time").asText())));
                    }
                });
                BjySms.res(ex, 0, "success", page(all, p.get("page"), p.get("page_size")));
                return;
            }
            case "room_broadcast/add":
            case "room_broadcast/delete":
            case "room_broadcast/enable": {
                List<String> ids = Baijiacloud.list(p.get("broadcast_room_ids"));
                if (ids.isEmpty()) {
                    BjySms.res(ex, 3, "broadcast_room_ids is required", null);
                    return;
                }
                ObjectNode relays = room.with("relays");
                for (String id : ids) {
                    if (!ROOMS.containsKey(partner + "/" + id) || (api.endsWith("enable") && !relays.has(id))) {
                        BjySms.res(ex, 4, "room not found: " + id, null);
                        return;
                    }
                }
                for (String id : ids) {
                    if (api.endsWith("delete")) {
                        relays.remove(id);
                    } else {
                        relays.put(id, "1".equals(p.get("is_auto")) ? "1" : "0");
                    }
                }
                BjySms.res(ex, 0, "success", StubServer.JSON.getNodeFactory().booleanNode(true));
                return;
            }
            default:
                StubServer.send(ex, 404, "application/json", NO_API);
        }
    }

    static void createRoom(HttpExchange ex, String partner, Map<String, String> p) throws IOException {
        long start = number(p.get("start_time"));
        long end = number(p.get("end_time"));
        if (BjySms.blank(p.get("title")) || start <= 0 || end <= start) {
            BjySms.res(ex, 3, "title, start_time and an end_time after it are required", null);
            return;
        }
        long seq = IDS.incrementAndGet();
        String roomId = String.valueOf(20000000000L + seq);
        ObjectNode room = StubServer.JSON.createObjectNode().put("room_id", roomId).put("seq", seq).put("title", p.get("title"))
                .put("start_time", String.valueOf(start)).put("end_time", String.valueOf(end))
                .put("create_time", String.valueOf(System.currentTimeMillis() / 1000))
                .put("type", p.getOrDefault("type", "2")).put("max_users", p.getOrDefault("max_users", "0"))
                .put("is_private", p.getOrDefault("is_private", "0")).put("is_push_live", p.getOrDefault("is_push_live", "0"))
                .put("template_name", p.get("template_name"))
                .put("admin_code", code()).put("teacher_code", code()).put("student_code", code());
        ROOMS.put(partner + "/" + roomId, room);
        BjySms.res(ex, 0, "success", StubServer.JSON.createObjectNode().put("room_id", roomId)
                .put("admin_code", room.path("admin_code").asText()).put("teacher_code", room.path("teacher_code").asText())
                .put("student_code", room.path("student_code").asText()));
    }

    /** The partner's rooms in the order they were created. */
    static Stream<ObjectNode> partnerRooms(String partner) {
        String prefix = partner + "/";
        return ROOMS.entrySet().stream().filter(e -> e.getKey().startsWith(prefix)).map(Map.Entry::getValue)
                .sorted((a, b) -> Long.compare(a.path("seq").asLong(), b.path("seq").asLong()));
    }

    static void roomList(HttpExchange ex, String partner, Map<String, String> p) throws IOException {
        List<JsonNode> all = new ArrayList<>();
        partnerRooms(partner).forEach(r -> all.add(roomView(r)));
        BjySms.res(ex, 0, "success", page(all, p.get("page"), p.get("limit")));
    }

    static void batchAddUsers(HttpExchange ex, String partner, Map<String, String> p) throws IOException {
        JsonNode users;
        try {
            users = StubServer.JSON.readTree(p.getOrDefault("user_json", ""));
        } catch (IOException e) {
            users = null;
        }
        if (users == null || !users.isArray() || users.size() == 0) {
            BjySms.res(ex, 3, "user_json is required", null);
            return;
        }
        ArrayNode list = StubServer.JSON.createArrayNode();
        for (JsonNode u : users) {
            String sn = u.path("user_sn").asText("");
            if (sn.isEmpty()) {
                BjySms.res(ex, 3, "user_sn is required", null);
                return;
            }
            ObjectNode user = USERS.computeIfAbsent(partner + "/" + sn, k -> StubServer.JSON.createObjectNode()
                    .put("id", String.valueOf(IDS.incrementAndGet())).put("user_sn", sn));
            user.put("name", u.path("name").asText("")).put("phone_number", u.path("phone_number").asText(""));
            list.add(user);
        }
        ObjectNode data = StubServer.JSON.createObjectNode();
        data.set("list", list);
        BjySms.res(ex, 0, "success", data);
    }

    static void addChat(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String key = body.path("partner_id").asText() + "/" + body.path("room_id").asText();
        if (!ROOMS.containsKey(key)) {
            StubServer.send(ex, 404, "application/json", "{\"error\":\"no such room\"}");
            return;
        }
        ObjectNode msg = StubServer.JSON.createObjectNode().put("user_number", body.path("user_number").asText())
                .put("user_name", body.path("user_name").asText()).put("user_role", body.path("user_role").asInt(0))
                .put("content", body.path("content").asText())
                .put("time", body.path("time").asText(format(System.currentTimeMillis())));
        CHATS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(msg);
        StubServer.send(ex, 200, "application/json", "{\"ok\":true}");
    }

    /** The room as room/info and room/list give it (without the stand-in's own bookkeeping). */
    static ObjectNode roomView(ObjectNode room) {
        ObjectNode view = room.deepCopy();
        view.remove("seq");
        view.remove("students");
        view.remove("relays");
        view.remove("share_info");
        return view;
    }

    /** {list, total}: page (from 1) of pageSize items, all when no page size is given. */
    static ObjectNode page(List<JsonNode> all, String page, String pageSize) {
        int size = (int) number(pageSize);
        int from = size <= 0 ? 0 : (int) Math.min((long) Math.max(number(page), 1) * size - size, all.size());
        int to = size <= 0 ? all.size() : Math.min(from + size, all.size());
        ObjectNode data = StubServer.JSON.createObjectNode();
        data.withArray("list").addAll(all.subList(from, to));
        data.put("total", all.size());
        return data;
    }

    static ObjectNode userById(String partner, String id) {
        String prefix = partner + "/";
        return USERS.entrySet().stream().filter(e -> e.getKey().startsWith(prefix) && e.getValue().path("id").asText().equals(id))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    static int indexOf(ArrayNode array, String value) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).asText().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** Epoch seconds as yyyy-MM-dd HH:mm:ss, as the relay lists give times. */
    static String dateTime(String seconds) {
        long s = number(seconds);
        return s <= 0 ? "" : format(s * 1000);
    }

    static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String code() {
        return String.valueOf(100000 + (IDS.incrementAndGet() * 7919) % 900000);
    }

    static long number(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
