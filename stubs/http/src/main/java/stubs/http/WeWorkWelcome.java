// Stand-in for WeChat Work's new-contact welcome message (send_welcome_msg) and resigned members' unassigned customers (get_unassigned_list); not the real service.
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
import java.util.Set;

/**
 * Welcome messages: a welcome code is good for one message with a text or 1 to 9 attachments; every accepted
 * message is kept, with its corp, and tests read them back from /stub/wework/welcome_msgs?corpid= (oldest first).
 * Unassigned customers: those the resigned members (WeWorkTransfer's state) still have and that are not being
 * transferred; cursor is the offset.
 */
class WeWorkWelcome {
    static final int PAGE_SIZE = 1000;
    /** Accepted welcome messages as sent, each with "corpid" added. */
    static final List<ObjectNode> WELCOMES = new ArrayList<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/externalcontact/send_welcome_msg", WeWorkWelcome::send);
        routes.put("/cgi-bin/externalcontact/get_unassigned_list", WeWorkWelcome::unassigned);
        routes.put("/stub/wework/welcome_msgs", ex -> {
            String corpId = WeChat.query(ex, "corpid");
            ArrayNode list = StubServer.JSON.createArrayNode();
            synchronized (WELCOMES) {
                WELCOMES.stream().filter(m -> corpId == null || corpId.equals(m.path("corpid").asText())).forEach(list::add);
            }
            WeChat.ok(ex, list.toString());
        });
    }

    static void send(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        JsonNode body = StubServer.json(ex);
        String code = body.path("welcome_code").asText("");
        JsonNode attachments = body.path("attachments");
        boolean hasText = !body.path("text").path("content").asText("").isEmpty();
        int count = attachments.isArray() ? attachments.size() : 0;
        if (code.isEmpty()) {
            WeChat.error(ex, 41051, "missing welcome_code");
            return;
        }
        if (!hasText && count == 0) {
            WeChat.error(ex, 44004, "empty content");
            return;
        }
        if (count > 9) {
            WeChat.error(ex, 40005, "too many attachments");
            return;
        }
        for (JsonNode a : attachments) {
            String type = a.path("msgtype").asText("");
            if (type.isEmpty() || a.path(type).isMissingNode()) {
                WeChat.error(ex, 40008, "invalid attachment msgtype: " + type);
                return;
            }
        }
        // A used code is refused here, but a code never expires in this stub, unlike WeChat Work,
        // where a welcome code is good for only 20 seconds after the contact is added.
        synchronized (WELCOMES) {
            for (ObjectNode m : WELCOMES) {
                if (corpId.equals(m.path("corpid").asText()) && code.equals(m.path("welcome_code").asText())) {
                    WeChat.error(ex, 41096, "welcome_code used");
                    return;
                }
            }
            ObjectNode kept = ((ObjectNode) body).deepCopy();
            kept.put("corpid", corpId);
            WELCOMES.add(kept);
        }
        WeChat.ok(ex, WeWorkTransfer.ok().toString());
    }

    static void unassigned(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        JsonNode body = StubServer.json(ex);
        String cursor = body.path("cursor").asText("");
        int from;
        try {
            from = cursor.isEmpty() || "null".equals(cursor) ? 0 : Integer.parseInt(cursor);
        } catch (NumberFormatException e) {
            WeChat.error(ex, 40001, "invalid cursor");
            return;
        }
        int size = body.path("page_size").canConvertToInt() && body.path("page_size").asInt() > 0
                ? Math.min(body.path("page_size").asInt(), PAGE_SIZE) : PAGE_SIZE;
        List<String[]> all = new ArrayList<>();
        String prefix = corpId + "/";
        synchronized (WeWorkTransfer.TRANSFERS) {
            for (String member : WeWorkTransfer.RESIGNED) {
                if (!member.startsWith(prefix)) {
                    continue;
                }
                Set<String> customers = WeWorkTransfer.CUSTOMERS.get(member);
                if (customers == null) {
                    continue;
                }
                synchronized (customers) {
                    for (String c : customers) {
                        if (!WeWorkTransfer.pending(corpId, c)) {
                            all.add(new String[] {member.substring(prefix.length()), c});
                        }
                    }
                }
            }
        }
        all.sort((a, b) -> (a[0] + "/" + a[1]).compareTo(b[0] + "/" + b[1]));
        ObjectNode answer = WeWorkTransfer.ok();
        ArrayNode info = answer.putArray("info");
        int to = Math.min(all.size(), from + size);
        for (int i = from; i < to; i++) {
            info.addObject().put("handover_userid", all.get(i)[0]).put("external_userid", all.get(i)[1]);
        }
        answer.put("is_last", to >= all.size());
        answer.put("next_cursor", to >= all.size() ? "" : String.valueOf(to));
        WeChat.ok(ex, answer.toString());
    }
}
