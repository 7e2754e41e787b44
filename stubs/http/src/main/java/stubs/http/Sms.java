// Stand-in for two SMS gateways: Baijiacloud's sms.send (the login codes) and Aliyun's SendSms (dysmsapi); not the real services: messages are kept, not sent.
package stubs.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Baijiacloud: form POSTs signed like its other open APIs (partner_id, timestamp, sign), answering
 * {"code":200,"msg":...} once the message is taken. Aliyun: SendSms with its parameters in the query
 * and the action in x-acs-action, answering {"Code":"OK",...}. A test reads what was sent to a number
 * (as the program gave it: "86..." for Baijiacloud) from /stub/sms/messages?mobile=..., oldest first.
 */
class Sms {
    static final List<ObjectNode> MESSAGES = new CopyOnWriteArrayList<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/bjysms/api", Sms::baijiacloud);
        routes.put("/dysms", Sms::aliyun);
        routes.put("/stub/sms/messages", ex -> {
            ArrayNode out = StubServer.JSON.createArrayNode();
            String mobile = WeChat.query(ex, "mobile");
            MESSAGES.stream().filter(m -> m.path("mobile").asText().equals(mobile)).forEach(out::add);
            WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
        });
    }

    static void baijiacloud(HttpExchange ex) throws IOException {
        Map<String, String> p = Aliyun.form(StubServer.body(ex));
        int code;
        String msg;
        if (!"POST".equals(ex.getRequestMethod()) || p.get("partner_id") == null || p.get("timestamp") == null || p.get("sign") == null) {
            code = 401;
            msg = "partner_id, timestamp and sign are required";
        } else if (!"sms.send".equals(p.get("method"))) {
            code = 404;
            msg = "unknown method";
        } else if (p.get("mobile") == null || !p.get("mobile").matches("\\d{6,20}") || p.get("msg") == null || p.get("msg").isEmpty()) {
            code = 400;
            msg = "mobile and msg are required";
        } else {
            MESSAGES.add(StubServer.JSON.createObjectNode().put("provider", "baijiacloud").put("mobile", p.get("mobile"))
                    .put("msg", p.get("msg")).put("signName", p.get("signName")));
            code = 200;
            msg = "success";
        }
        ObjectNode out = StubServer.JSON.createObjectNode().put("code", code).put("msg", msg);
        out.putNull("data");
        WeChat.ok(ex, StubServer.JSON.writeValueAsString(out));
    }

    /** A number, a sign and a template are needed; the message is the template code with its parameters. */
    static void aliyun(HttpExchange ex) throws IOException {
        Map<String, String> p = Aliyun.form(ex.getRequestURI().getRawQuery());
        String action = ex.getRequestHeaders().getFirst("x-acs-action");
        String code;
        // Only the presence of Authorization is checked here, while Aliyun itself verifies the
        // request signature and rejects a wrong one.
        if (ex.getRequestHeaders().getFirst("Authorization") == null) {
            code = "InvalidAccessKeyId.NotFound";
        } else if (!"SendSms".equals(action != null ? action : p.get("Action"))) {
            code = "InvalidAction.NotFound";
        } else if (p.get("PhoneNumbers") == null || !p.get("PhoneNumbers").matches("1\\d{10}(,1\\d{10})*")) {
            code = "isv.MOBILE_NUMBER_ILLEGAL";
        } else if (p.get("SignName") == null || p.get("SignName").isEmpty()) {
            code = "isv.SMS_SIGNATURE_ILLEGAL";
        } else if (p.get("TemplateCode") == null || p.get("TemplateCode").isEmpty()) {
            code = "isv.SMS_TEMPLATE_ILLEGAL";
        } else {
            // Aliyun sends the template text filled in from TemplateParam; this stub sends nothing
            // and keeps the template code and the raw parameters side by side.
            for (String mobile : p.get("PhoneNumbers").split(",")) {
                MESSAGES.add(StubServer.JSON.createObjectNode().put("provider", "aliyun").put("mobile", mobile)
                        .put("msg", p.get("TemplateCode") + " " + p.getOrDefault("TemplateParam", "")).put("signName", p.get("SignName")));
            }
            code = "OK";
        }
        ObjectNode out = StubServer.JSON.createObjectNode().put("Code", code).put("Message", "OK".equals(code) ? "OK" : code)
                .put("RequestId", UUID.randomUUID().toString());
        if ("OK".equals(code)) {
            out.put("BizId", WeWorkService.uuid().substring(0, 20));
        }
        StubServer.send(ex, 200, "application/json", StubServer.JSON.writeValueAsString(out));
    }
}
