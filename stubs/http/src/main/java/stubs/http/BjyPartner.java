// Stand-in for the Baijiacloud partner API's partner accounts, call-centre member info and IP-to-city lookup (under /bjy/scrm/); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Parameters as in BjySms (query, form or JSON body); answers {"code":0,"msg":...,"data":...}.
 * <ul>
 * <li>partner/isPhoneExist?phone: exist 1 when a partner account has that mobile, bind 1 when it is bound to a corp.</li>
 * <li>partner/bind?corp_id&corp_name&phone: binds the phone's account to the corp, making the account first when there
 * is none; an account bound to another corp answers code 1002. Answers the account (partner_id, partner_key,
 * secret_key, email, mobile, partner_name, private_domain_url).</li>
 * <li>call/memberInfo?partner_id&user_number: {user_number, exten}, exten being what /stub/bjy/partner/member set, else
 * null.</li>
 * <li>ip/city?ip: loopback is 本机, private ranges 局域网, others what /stub/bjy/partner/ip set, else "".</li>
 * </ul>
 * Test-only: /stub/bjy/partner/account?phone&name makes an unbound account; /stub/bjy/partner/member?partner_id&
 * user_number&exten sets a call member's extension; /stub/bjy/partner/ip?ip&city sets a city.
 */
class BjyPartner {
    static final AtomicLong IDS = new AtomicLong(90000);
    /** mobile to account fields (partner_id, partner_key, ..., and corp_id once bound). */
    static final Map<String, Map<String, String>> ACCOUNTS = new ConcurrentHashMap<>();
    /** partner_id + "/" + user_number to the member's extension. */
    static final Map<String, String> EXTENS = new ConcurrentHashMap<>();
    static final Map<String, String> CITIES = new ConcurrentHashMap<>();

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put("/bjy/scrm/partner/", BjyPartner::partner);
        routes.put("/bjy/scrm/call/memberInfo", BjyPartner::memberInfo);
        routes.put("/bjy/scrm/ip/city", BjyPartner::city);
        routes.put("/stub/bjy/partner/", BjyPartner::stub);
    }

    static void partner(HttpExchange ex) throws IOException {
        Map<String, String> p = BjySms.params(ex);
        String phone = p.get("phone");
        if (BjySms.blank(phone)) {
            BjySms.res(ex, 3, "phone is required", null);
            return;
        }
        Map<String, String> account = ACCOUNTS.get(phone);
        ObjectNode data = StubServer.JSON.createObjectNode();
        switch (ex.getRequestURI().getPath().substring("/bjy/scrm/partner/".length())) {
            case "isPhoneExist":
                data.put("exist", account == null ? 0 : 1);
                data.put("bind", account == null || account.get("corp_id") == null ? 0 : 1);
                data.put("phone", phone);
                BjySms.res(ex, 0, "success", data);
                return;
            case "bind":
                if (BjySms.blank(p.get("corp_id"))) {
                    BjySms.res(ex, 3, "corp_id is required", null);
                    return;
                }
                if (account == null) {
                    account = newAccount(phone, p.get("corp_name"));
                }
                if (account.get("corp_id") != null && !account.get("corp_id").equals(p.get("corp_id"))) {
                    BjySms.res(ex, 1002, "account bound to another corp", null);
                    return;
                }
                account.put("corp_id", p.get("corp_id"));
                account.forEach((k, v) -> {
                    if (!"corp_id".equals(k)) {
                        data.put(k, v);
                    }
                });
                BjySms.res(ex, 0, "success", data);
                return;
            default:
                BjySms.res(ex, 404, "unknown api", null);
        }
    }

    static Map<String, String> newAccount(String phone, String name) {
        String id = String.valueOf(IDS.incrementAndGet());
        Map<String, String> account = new ConcurrentHashMap<>();
        account.put("partner_id", id);
        account.put("partner_key", UUID.randomUUID().toString().replace("-", ""));
        account.put("secret_key", UUID.randomUUID().toString().replace("-", ""));
        account.put("email", phone + "@partner.local");
        account.put("mobile", phone);
        account.put("partner_name", name == null ? phone : name);
        account.put("private_domain_url", "http://127.0.0.1:18080/bjy/site/" + id + "/");
        ACCOUNTS.put(phone, account);
        return account;
    }

    static void memberInfo(HttpExchange ex) throws IOException {
        Map<String, String> p = BjySms.params(ex);
        if (BjySms.blank(p.get("partner_id")) || BjySms.blank(p.get("user_number"))) {
            BjySms.res(ex, 3, "partner_id and user_number are required", null);
            return;
        }
        ObjectNode data = StubServer.JSON.createObjectNode();
        data.put("user_number", p.get("user_number"));
        String exten = EXTENS.get(p.get("partner_id") + "/" + p.get("user_number"));
        if (exten == null) {
            data.putNull("exten");
        } else {
            data.putObject("exten").put("exten", exten).put("user_number", p.get("user_number"));
        }
        BjySms.res(ex, 0, "success", data);
    }

    static void city(HttpExchange ex) throws IOException {
        String ip = String.valueOf(BjySms.params(ex).get("ip"));
        String city;
        if (ip.startsWith("127.") || "::1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip)) {
            city = "本机";
        } else if (ip.startsWith("10.") || ip.startsWith("192.168.") || ip.matches("172\\.(1[6-9]|2\\d|3[01])\\..*")) {
            city = "局域网";
        } else {
            city = CITIES.getOrDefault(ip, "");
        }
        ObjectNode data = StubServer.JSON.createObjectNode().put("ip", ip).put("city", city);
        BjySms.res(ex, 0, "success", data);
    }

    static void stub(HttpExchange ex) throws IOException {
        Map<String, String> p = BjySms.params(ex);
        switch (ex.getRequestURI().getPath().substring("/stub/bjy/partner/".length())) {
            case "account":
                BjySms.res(ex, 0, "success", StubServer.JSON.valueToTree(newAccount(p.get("phone"), p.get("name"))));
                return;
            case "member":
                EXTENS.put(p.get("partner_id") + "/" + p.get("user_number"), p.get("exten"));
                BjySms.res(ex, 0, "success", null);
                return;
            case "ip":
                CITIES.put(p.get("ip"), p.get("city"));
                BjySms.res(ex, 0, "success", null);
                return;
            default:
                BjySms.res(ex, 404, "unknown stub", null);
        }
    }
}
