// Stand-in for WeChat Work's approval (OA) API (template detail, starting an approval); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A corp's approval templates are made in WeChat Work's admin console; here a test makes one through
 * /stub/wework/oa/template. The approvals started with applyevent are kept per corp and listed by
 * /stub/wework/oa/approvals.
 */
class WeWorkOa {
    static final AtomicLong SEQ = new AtomicLong(1);
    /** corpId/template_id to the template's detail (template_names, template_content). */
    static final Map<String, ObjectNode> TEMPLATES = new ConcurrentHashMap<>();
    /** corpId to the approvals started, in order. */
    static final Map<String, List<ObjectNode>> APPROVALS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/oa/gettemplatedetail", WeWorkOa::templateDetail);
        routes.put("/cgi-bin/oa/applyevent", WeWorkOa::applyEvent);
        // For tests: {"corpid","template_name","controls":[{"control":"Text","title":"...","require":1}]}; answers the template_id.
        routes.put("/stub/wework/oa/template", WeWorkOa::addTemplate);
        // For tests: the approvals started in a corp (?corpid=).
        routes.put("/stub/wework/oa/approvals", ex -> {
            ArrayNode out = StubServer.JSON.createArrayNode();
            out.addAll(APPROVALS.getOrDefault(String.valueOf(WeChat.query(ex, "corpid")), new CopyOnWriteArrayList<>()));
            WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
        });
    }

    static void addTemplate(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String corpId = WeWorkService.text(body, "corpid");
        String name = WeWorkService.text(body, "template_name");
        if (corpId == null || name == null || !body.path("controls").isArray() || body.path("controls").size() == 0) {
            WeChat.error(ex, 40058, "corpid, template_name and controls are required");
            return;
        }
        String templateId = "tpl" + SEQ.incrementAndGet();
        ObjectNode detail = StubServer.JSON.createObjectNode();
        detail.putArray("template_names").addObject().put("text", name).put("lang", "zh_CN");
        ArrayNode controls = detail.putObject("template_content").putArray("controls");
        for (JsonNode c : body.path("controls")) {
            String control = c.path("control").asText("Text");
            ObjectNode property = controls.addObject().putObject("property");
            property.put("control", control).put("id", control + "-" + SEQ.incrementAndGet());
            property.putArray("title").addObject().put("text", c.path("title").asText()).put("lang", "zh_CN");
            property.put("require", c.path("require").asInt(0)).put("un_print", 0);
        }
        TEMPLATES.put(corpId + "/" + templateId, detail);
        ObjectNode out = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok").put("template_id", templateId);
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    static void templateDetail(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        ObjectNode detail = TEMPLATES.get(corpId + "/" + WeWorkService.text(StubServer.json(ex), "template_id"));
        if (detail == null) {
            WeChat.error(ex, 301025, "invalid template_id");
            return;
        }
        ObjectNode out = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
        out.setAll(detail);
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    /**
     * Checks the request against the corp's template: a creator, approvers unless the template's are used,
     * contents only for the template's controls and a value for each required one; answers the new sp_no.
     */
    static void applyEvent(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        JsonNode body = StubServer.json(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
            return;
        }
        ObjectNode detail = TEMPLATES.get(corpId + "/" + WeWorkService.text(body, "template_id"));
        if (detail == null) {
            WeChat.error(ex, 301025, "invalid template_id");
            return;
        }
        if (WeWorkService.text(body, "creator_userid") == null) {
            WeChat.error(ex, 301055, "creator_userid is required");
            return;
        }
        if (body.path("use_template_approver").asInt(0) == 0) {
            JsonNode approver = body.path("approver");
            boolean valid = approver.isArray() && approver.size() > 0;
            for (JsonNode node : approver) {
                valid &= node.path("userid").isArray() && node.path("userid").size() > 0;
            }
            if (!valid) {
                WeChat.error(ex, 301056, "approver is required");
                return;
            }
        }
        Map<String, String> values = new ConcurrentHashMap<>();
        for (JsonNode content : body.path("apply_data").path("contents")) {
            // Only value.text counts as a control's value here. WeChat Work also takes other value
            // fields, such as new_number, new_money, date or selector, for controls of those
            // kinds. A required non-Text control filled that way is therefore reported empty by
            // this stub.
            String text = content.path("value").path("text").asText("");
            values.put(content.path("id").asText(""), text);
        }
        Set<String> controlIds = new HashSet<>();
        for (JsonNode control : detail.path("template_content").path("controls")) {
            JsonNode property = control.path("property");
            controlIds.add(property.path("id").asText());
            if (property.path("require").asInt(0) == 1 && values.getOrDefault(property.path("id").asText(), "").trim().isEmpty()) {
                WeChat.error(ex, 301024, "required control is empty: " + property.path("title").path(0).path("text").asText());
                return;
            }
        }
        if (!controlIds.containsAll(values.keySet())) {
            WeChat.error(ex, 301025, "invalid control id");
            return;
        }
        String spNo = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", SEQ.incrementAndGet() % 1000000);
        ObjectNode approval = StubServer.JSON.createObjectNode().put("sp_no", spNo).put("sp_status", 1)
                .put("apply_time", System.currentTimeMillis() / 1000);
        approval.setAll((ObjectNode) body);
        approval.put("sp_name", detail.path("template_names").path(0).path("text").asText());
        APPROVALS.computeIfAbsent(corpId, k -> new CopyOnWriteArrayList<>()).add(approval);
        ObjectNode out = StubServer.JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok").put("sp_no", spNo);
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }
}
