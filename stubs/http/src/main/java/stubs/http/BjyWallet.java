// Stand-in for the Baijiacloud partner API's wallet (balance, recharge QR orders that stay unpaid, transfer accounts, revenue, bills and their confirmation, month statistics and exports) under /bjy/scrm/wallet/; not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Calls are made for a merchant with its partner_id in the request headers (as BjyPartnerService's platform calls do);
 * answers {"code":0,"msg":...,"data":...}, code 3 without a partner_id. Amounts are in fen.
 * <ul>
 * <li>accountInfo: {partner_id, balance}. wxPayQrcode?amount: a recharge order {order_no, qrcode_url, amount,
 * status 0}; getPayStatus?order_no: its status, 0 (unpaid) until a test pays it.</li>
 * <li>payOffline and getBankVirtualAccount: the transfer account computed from the partner_id.</li>
 * <li>getRevenueList: every entry (recharges and charges), getBillList: the charges, getConfirmationList: the charges
 * not confirmed yet, confirm?id: confirms a charge (code 1 when unknown); consumeStatisticsByMonth: charges summed by
 * month (yyyy-MM).</li>
 * <li>exportRevenueList, exportBillList, exprotConsumeStatisticsByMonth: the same rows as {title, header, list}.</li>
 * </ul>
 * Test-only: /stub/bjy/wallet/paid?order_no pays an order (the balance and the revenue list grow);
 * /stub/bjy/wallet/charge?partner_id&amount&remark records a charge.
 */
class BjyWallet {
    static final String PREFIX = "/bjy/scrm/wallet/";
    static final AtomicLong IDS = new AtomicLong(50000);
    static final Map<String, Long> BALANCE = new ConcurrentHashMap<>();
    /** order_no to {partner_id, amount, status}. */
    static final Map<String, Map<String, String>> ORDERS = new ConcurrentHashMap<>();
    /** partner_id to its entries {id, time, month, type, amount, remark, confirmed}. */
    static final Map<String, List<Map<String, String>>> LEDGER = new ConcurrentHashMap<>();

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put(PREFIX, BjyWallet::wallet);
        routes.put("/stub/bjy/wallet/", BjyWallet::stub);
    }

    static void wallet(HttpExchange ex) throws IOException {
        Map<String, String> p = BjySms.params(ex);
        String partner = ex.getRequestHeaders().getFirst("partner_id");
        if (BjySms.blank(partner)) {
            BjySms.res(ex, 3, "partner_id header is required", null);
            return;
        }
        List<Map<String, String>> ledger = LEDGER.computeIfAbsent(partner, k -> new CopyOnWriteArrayList<>());
        ObjectNode data = StubServer.JSON.createObjectNode();
        switch (ex.getRequestURI().getPath().substring(PREFIX.length())) {
            case "accountInfo":
                data.put("partner_id", partner).put("balance", BALANCE.getOrDefault(partner, 0L));
                break;
            case "wxPayQrcode":
                long amount;
                try {
                    amount = Long.parseLong(String.valueOf(p.get("amount")));
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (amount <= 0) {
                    BjySms.res(ex, 3, "amount must be positive", null);
                    return;
                }
                String orderNo = "W" + IDS.incrementAndGet();
                Map<String, String> order = new ConcurrentHashMap<>();
                order.put("partner_id", partner);
                order.put("amount", String.valueOf(amount));
                order.put("status", "0");
                ORDERS.put(orderNo, order);
                data.put("order_no", orderNo).put("qrcode_url", "weixin://wxpay/bizpayurl?pr=" + orderNo).put("amount", amount).put("status", 0);
                break;
            case "getPayStatus":
                Map<String, String> o = p.get("order_no") == null ? null : ORDERS.get(p.get("order_no"));
                if (o == null || !partner.equals(o.get("partner_id"))) {
                    BjySms.res(ex, 1, "unknown order", null);
                    return;
                }
                data.put("order_no", p.get("order_no")).put("status", Integer.parseInt(o.get("status")));
                break;
            case "payOffline":
            case "getBankVirtualAccount":
                data.put("account_name", "partner " + partner).put("bank_name", "stand-in bank")
                        .put("bank_account", "6200" + String.format("%012d", Math.abs((long) partner.hashCode())));
                break;
            case "getRevenueList":
                data.set("list", rows(ledger, e -> true));
                break;
            case "getBillList":
                data.set("list", rows(ledger, e -> "charge".equals(e.get("type"))));
                break;
            case "getConfirmationList":
                data.set("list", rows(ledger, e -> "charge".equals(e.get("type")) && "0".equals(e.get("confirmed"))));
                break;
            case "confirm":
                Map<String, String> entry = ledger.stream().filter(e -> "charge".equals(e.get("type")) && e.get("id").equals(p.get("id")))
                        .findFirst().orElse(null);
                if (entry == null) {
                    BjySms.res(ex, 1, "unknown bill", null);
                    return;
                }
                entry.put("confirmed", "1");
                break;
            case "consumeStatisticsByMonth":
                data.set("list", months(ledger));
                break;
            case "exportRevenueList":
                export(data, "收支明细", rows(ledger, e -> true));
                break;
            case "exportBillList":
                export(data, "账单费用", rows(ledger, e -> "charge".equals(e.get("type"))));
                break;
            case "exprotConsumeStatisticsByMonth":
                data.put("title", "消费记录");
                data.putObject("header").put("month", "月份").put("amount", "消费金额");
                data.set("list", months(ledger));
                break;
            default:
                BjySms.res(ex, 404, "unknown api", null);
                return;
        }
        BjySms.res(ex, 0, "success", data);
    }

    static ArrayNode rows(List<Map<String, String>> ledger, Predicate<Map<String, String>> which) {
        ArrayNode list = StubServer.JSON.createArrayNode();
        ledger.stream().filter(which).forEach(e -> list.add(StubServer.JSON.valueToTree(e)));
        return list;
    }

    static ArrayNode months(List<Map<String, String>> ledger) {
        Map<String, Long> sums = new TreeMap<>();
        ledger.stream().filter(e -> "charge".equals(e.get("type"))).forEach(e -> sums.merge(e.get("month"), Long.parseLong(e.get("amount")), Long::sum));
        ArrayNode list = StubServer.JSON.createArrayNode();
        sums.forEach((month, sum) -> list.addObject().put("month", month).put("amount", String.valueOf(sum)));
        return list;
    }

    static void export(ObjectNode data, String title, ArrayNode list) {
        data.put("title", title);
        data.putObject("header").put("time", "时间").put("type", "类型").put("amount", "金额").put("remark", "备注");
        data.set("list", list);
    }

    static void record(String partner, String type, long amount, String remark) {
        Date now = new Date();
        Map<String, String> e = new ConcurrentHashMap<>();
        e.put("id", String.valueOf(IDS.incrementAndGet()));
        e.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        e.put("month", new SimpleDateFormat("yyyy-MM").format(now));
        e.put("type", type);
        e.put("amount", String.valueOf(amount));
        e.put("remark", remark == null ? "" : remark);
        e.put("confirmed", "0");
        LEDGER.computeIfAbsent(partner, k -> new CopyOnWriteArrayList<>()).add(e);
        BALANCE.merge(partner, "charge".equals(type) ? -amount : amount, Long::sum);
    }

    static void stub(HttpExchange ex) throws IOException {
        Map<String, String> p = BjySms.params(ex);
        switch (ex.getRequestURI().getPath().substring("/stub/bjy/wallet/".length())) {
            case "paid":
                Map<String, String> order = p.get("order_no") == null ? null : ORDERS.get(p.get("order_no"));
                if (order == null) {
                    BjySms.res(ex, 1, "unknown order", null);
                    return;
                }
                synchronized (order) {
                    if ("0".equals(order.get("status"))) {
                        order.put("status", "1");
                        record(order.get("partner_id"), "recharge", Long.parseLong(order.get("amount")), "微信充值 " + p.get("order_no"));
                    }
                }
                BjySms.res(ex, 0, "success", null);
                return;
            case "charge":
                record(p.get("partner_id"), "charge", Long.parseLong(p.get("amount")), p.get("remark"));
                BjySms.res(ex, 0, "success", null);
                return;
            default:
                BjySms.res(ex, 404, "unknown stub", null);
        }
    }
}
