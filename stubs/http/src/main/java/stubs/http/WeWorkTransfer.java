// Stand-in for WeChat Work's customer and group-chat transfer API (in-job and resigned members); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WeChat Work's side of transfers, in memory: the customers each member has, the resigned members, the group chats
 * and their owners, and every transfer started. A transfer waits (status 2) until the customer's 24 hours have passed
 * or a test settles it (/stub/wework/transfer/settle); once taken over (1) the customer moves to the takeover member.
 * Routes under /stub/ are for tests: they set up and read back this state.
 */
class WeWorkTransfer {
    static final int PAGE_SIZE = 100;
    static final long WAIT_MILLIS = 24L * 3600 * 1000;

    /** One customer handed from one member to another. */
    static class Transfer {
        final String corpId;
        final boolean resigned;
        final String handover;
        final String takeover;
        final String externalUserId;
        final long createdAt = System.currentTimeMillis();
        int status = 2;
        long takeoverTime;

        Transfer(String corpId, boolean resigned, String handover, String takeover, String externalUserId) {
            this.corpId = corpId;
            this.resigned = resigned;
            this.handover = handover;
            this.takeover = takeover;
            this.externalUserId = externalUserId;
        }
    }

    /** corpId/userid to the member's customers. */
    static final Map<String, Set<String>> CUSTOMERS = new ConcurrentHashMap<>();
    /** corpId/userid of resigned members. */
    static final Set<String> RESIGNED = ConcurrentHashMap.newKeySet();
    /** corpId/chat_id to the owner's userid. */
    static final Map<String, String> CHAT_OWNERS = new ConcurrentHashMap<>();
    /** Every transfer started, oldest first. */
    static final List<Transfer> TRANSFERS = new ArrayList<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/externalcontact/transfer_customer", ex -> transferCustomer(ex, false));
        routes.put("/cgi-bin/externalcontact/resigned/transfer_customer", ex -> transferCustomer(ex, true));
        routes.put("/cgi-bin/externalcontact/transfer_result", ex -> transferResult(ex, false));
        routes.put("/cgi-bin/externalcontact/resigned/transfer_result", ex -> transferResult(ex, true));
        routes.put("/cgi-bin/externalcontact/groupchat/transfer", WeWorkTransfer::transferGroupChat);
        routes.put("/stub/wework/transfer/customers", WeWorkTransfer::customers);
        routes.put("/stub/wework/transfer/resign", WeWorkTransfer::resign);
        routes.put("/stub/wework/transfer/groupchats", WeWorkTransfer::groupChats);
        routes.put("/stub/wework/transfer/settle", WeWorkTransfer::settle);
    }

    /**
     * Starts the transfer of each customer: 84061 when the handover member doesn't have the customer, 40097 when a
     * resigned transfer's handover member hasn't resigned, 40100 when the customer is already being transferred.
     */
    static void transferCustomer(HttpExchange ex, boolean resigned) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        String handover = body.path("handover_userid").asText("");
        String takeover = body.path("takeover_userid").asText("");
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (handover.isEmpty() || takeover.isEmpty()) {
            WeChat.error(ex, 40003, "invalid userid");
            return;
        }
        ObjectNode answer = ok();
        ArrayNode customers = answer.putArray("customer");
        synchronized (TRANSFERS) {
            // Any number of customers is taken in one call, whereas WeChat Work takes at most 100
            // external_userid per call.
            for (JsonNode id : body.path("external_userid")) {
                String externalUserId = id.asText();
                int errcode = 0;
                if (!CUSTOMERS.getOrDefault(key(corpId, handover), new LinkedHashSet<>()).contains(externalUserId)) {
                    errcode = 84061;
                } else if (resigned && !RESIGNED.contains(key(corpId, handover))) {
                    errcode = 40097;
                } else if (pending(corpId, externalUserId)) {
                    errcode = 40100;
                } else {
                    // Nothing counts how often a customer has been handed on, whereas WeChat Work
                    // lets an in-job member's customer be transferred at most twice in 90 days.
                    TRANSFERS.add(new Transfer(corpId, resigned, handover, takeover, externalUserId));
                }
                customers.addObject().put("external_userid", externalUserId).put("errcode", errcode);
            }
        }
        WeChat.ok(ex, answer.toString());
    }

    /** A page of the states of the customers handed from one member to another; cursor is the offset. */
    static void transferResult(HttpExchange ex, boolean resigned) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        String handover = body.path("handover_userid").asText("");
        String takeover = body.path("takeover_userid").asText("");
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (handover.isEmpty() || takeover.isEmpty()) {
            WeChat.error(ex, 40003, "invalid userid");
            return;
        }
        int from;
        try {
            from = Integer.parseInt(body.path("cursor").asText("0").isEmpty() ? "0" : body.path("cursor").asText("0"));
        } catch (NumberFormatException e) {
            WeChat.error(ex, 40001, "invalid cursor");
            return;
        }
        List<Transfer> found = new ArrayList<>();
        synchronized (TRANSFERS) {
            for (Transfer t : TRANSFERS) {
                if (t.corpId.equals(corpId) && t.resigned == resigned && t.handover.equals(handover)
                        && t.takeover.equals(takeover)) {
                    expire(t);
                    found.add(t);
                }
            }
        }
        ObjectNode answer = ok();
        ArrayNode customers = answer.putArray("customer");
        int to = Math.min(found.size(), from + PAGE_SIZE);
        for (int i = from; i < to; i++) {
            Transfer t = found.get(i);
            ObjectNode c = customers.addObject().put("external_userid", t.externalUserId).put("status", t.status);
            if (t.status == 1) {
                c.put("takeover_time", t.takeoverTime / 1000);
            }
        }
        answer.put("next_cursor", to < found.size() ? String.valueOf(to) : "");
        WeChat.ok(ex, answer.toString());
    }

    /**
     * Gives each chat to the new owner; a chat fails with 90501 when unknown, 90500 when its owner hasn't resigned,
     * 90504 when the new owner already owns it.
     */
    static void transferGroupChat(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        String newOwner = body.path("new_owner").asText("");
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        if (newOwner.isEmpty()) {
            WeChat.error(ex, 40003, "invalid userid");
            return;
        }
        ObjectNode answer = ok();
        ArrayNode failed = answer.putArray("failed_chat_list");
        synchronized (CHAT_OWNERS) {
            // Any number of chats is taken in one call, whereas WeChat Work takes at most 100
            // chat_id per call.
            for (JsonNode id : body.path("chat_id_list")) {
                String chatId = id.asText();
                String owner = CHAT_OWNERS.get(key(corpId, chatId));
                if (owner == null) {
                    failed.addObject().put("chat_id", chatId).put("errcode", 90501).put("errmsg", "not external group chat");
                } else if (owner.equals(newOwner)) {
                    failed.addObject().put("chat_id", chatId).put("errcode", 90504).put("errmsg", "owner not changed");
                } else if (!RESIGNED.contains(key(corpId, owner))) {
                    failed.addObject().put("chat_id", chatId).put("errcode", 90500).put("errmsg", "owner not resigned");
                } else {
                    CHAT_OWNERS.put(key(corpId, chatId), newOwner);
                }
            }
        }
        WeChat.ok(ex, answer.toString());
    }

    /** POST {corpid, userid, external_userid: [...]} gives the member those customers; GET ?corpid&userid lists them. */
    static void customers(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            JsonNode body = StubServer.json(ex);
            Set<String> customers = CUSTOMERS.computeIfAbsent(
                    key(body.path("corpid").asText(), body.path("userid").asText()), k -> new LinkedHashSet<>());
            synchronized (customers) {
                body.path("external_userid").forEach(id -> customers.add(id.asText()));
            }
            WeChat.ok(ex, ok().toString());
            return;
        }
        Set<String> customers = CUSTOMERS.getOrDefault(
                key(WeChat.query(ex, "corpid"), WeChat.query(ex, "userid")), new LinkedHashSet<>());
        ArrayNode list = StubServer.JSON.createArrayNode();
        synchronized (customers) {
            customers.forEach(list::add);
        }
        WeChat.ok(ex, ok().set("external_userid", list).toString());
    }

    /** POST {corpid, userid}: the member resigns. */
    static void resign(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        RESIGNED.add(key(body.path("corpid").asText(), body.path("userid").asText()));
        WeChat.ok(ex, ok().toString());
    }

    /** POST {corpid, chat_id, owner} makes a group chat; GET ?corpid&chat_id reads its owner. */
    static void groupChats(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            JsonNode body = StubServer.json(ex);
            CHAT_OWNERS.put(key(body.path("corpid").asText(), body.path("chat_id").asText()), body.path("owner").asText());
            WeChat.ok(ex, ok().toString());
            return;
        }
        String owner = CHAT_OWNERS.get(key(WeChat.query(ex, "corpid"), WeChat.query(ex, "chat_id")));
        if (owner == null) {
            WeChat.error(ex, 90501, "not external group chat");
        } else {
            WeChat.ok(ex, ok().put("owner", owner).toString());
        }
    }

    /**
     * POST {corpid, external_userid, status}: the customer's waiting transfer ends with status 1 (taken over), 3
     * (refused) or 4 (takeover member full); 1 moves the customer to the takeover member.
     */
    static void settle(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String corpId = body.path("corpid").asText();
        String externalUserId = body.path("external_userid").asText();
        int status = body.path("status").asInt(1);
        if (status != 1 && status != 3 && status != 4) {
            WeChat.error(ex, 40058, "status must be 1, 3 or 4");
            return;
        }
        synchronized (TRANSFERS) {
            for (Transfer t : TRANSFERS) {
                if (t.corpId.equals(corpId) && t.externalUserId.equals(externalUserId) && t.status == 2) {
                    finish(t, status);
                    WeChat.ok(ex, ok().toString());
                    return;
                }
            }
        }
        WeChat.error(ex, 40100, "no transfer waiting for this customer");
    }

    /** A transfer the customer let wait 24 hours is taken over. */
    static void expire(Transfer t) {
        if (t.status == 2 && System.currentTimeMillis() - t.createdAt >= WAIT_MILLIS) {
            finish(t, 1);
        }
    }

    static void finish(Transfer t, int status) {
        t.status = status;
        if (status == 1) {
            t.takeoverTime = System.currentTimeMillis();
            Set<String> from = CUSTOMERS.computeIfAbsent(key(t.corpId, t.handover), k -> new LinkedHashSet<>());
            synchronized (from) {
                from.remove(t.externalUserId);
            }
            Set<String> to = CUSTOMERS.computeIfAbsent(key(t.corpId, t.takeover), k -> new LinkedHashSet<>());
            synchronized (to) {
                to.add(t.externalUserId);
            }
        }
    }

    static boolean pending(String corpId, String externalUserId) {
        for (Transfer t : TRANSFERS) {
            if (t.corpId.equals(corpId) && t.externalUserId.equals(externalUserId)) {
                expire(t);
                if (t.status == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    static String key(String corpId, String id) {
        return corpId + "/" + id;
    }

    static ObjectNode ok() {
        return StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
    }
}
