// Stand-in for WeChat's mini-shop HTTP API, the calls that change a shop (/product/register, img, address, spu, sku, coupon, order, aftersale writes); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpHandler;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes go to WeChatShop's stores, so its reads (spu/get, sku/get_list, coupon/get ...) see them; new ids count up
 * from 100001. Opening a shop: register_shop keeps the person under wx_name (register_status 1, a new appid, the
 * other audit statuses 0);
 * check_audit_status answers that state, which the stub-only POST /stub/wechat/shop_audit {wx_name, field: value...}
 * moves on as WeChat's reviewers would. submit_basicinfo puts the return address into the address book that
 * address/get_list answers. Coupons held by users are put with POST /stub/wechat/shop_user_coupon {openid, coupon_id,
 * ...}. A missing item or required field answers errcode 9401020.
 */
class WeChatShopOps {
    /** Ids go on from the clock, so a restarted stand-in hands out no id of an earlier run, as WeChat's are unique. */
    static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    /** wx_name to the register/audit state of the shop being opened. */
    static final Map<String, ObjectNode> REGISTRATIONS = new ConcurrentHashMap<>();
    static final ArrayNode ADDRESSES = StubServer.JSON.createArrayNode();
    static final ArrayNode USER_COUPONS = StubServer.JSON.createArrayNode();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/product/register/register_shop", ex -> WeChatShop.call(ex, req -> {
            if (blank(req, "wx_name") || blank(req, "id_card_name") || blank(req, "id_card_number")) {
                return null;
            }
            ObjectNode state = StubServer.JSON.createObjectNode();
            state.put("register_status", 1);
            state.put("register_app_id", "wxshop" + IDS.incrementAndGet());
            state.put("merchant_info_status", 0).put("acct_verify_status", 0).put("basic_info_status", 0).put("pay_sign_status", 0);
            state.put("audit_reject_reasons", "");
            REGISTRATIONS.put(req.path("wx_name").asText(), state);
            return StubServer.JSON.createObjectNode();
        }));
        routes.put("/product/register/check_audit_status", ex -> WeChatShop.call(ex, req -> {
            ObjectNode state = REGISTRATIONS.get(req.path("wx_name").asText());
            return state == null ? null : WeChatShop.wrap("data", state.deepCopy());
        }));
        routes.put("/stub/wechat/shop_audit", ex -> {
            JsonNode req = StubServer.json(ex);
            ObjectNode state = REGISTRATIONS.get(req.path("wx_name").asText());
            if (state == null) {
                WeChat.error(ex, 9401020, "not found");
                return;
            }
            copy(req, state, "wx_name");
            WeChat.ok(ex, state.toString());
        });
        routes.put("/product/register/submit_merchantinfo", ex -> WeChatShop.call(ex, req ->
                req.has("busi_license") && req.has("id_card_info") && req.has("super_administrator_info") ? StubServer.JSON.createObjectNode() : null));
        routes.put("/product/register/submit_basicinfo", ex -> WeChatShop.call(ex, req -> {
            if (!req.has("name_info") || !req.has("return_info")) {
                return null;
            }
            ObjectNode address = ADDRESSES.addObject();
            address.put("address_id", IDS.incrementAndGet());
            address.set("address_info", req.path("return_info").path("address_info"));
            return StubServer.JSON.createObjectNode();
        }));
        // This stub never downloads the picture at img_url: any non-empty text is accepted, and
        // only its hash goes into the returned temp_img_url. WeChat itself has to fetch the image
        // from that address before it can answer.
        routes.put("/product/img/upload", ex -> WeChatShop.call(ex, req -> {
            if (blank(req, "img_url")) {
                return null;
            }
            long id = IDS.incrementAndGet();
            ObjectNode pic = StubServer.JSON.createObjectNode();
            pic.put(req.path("resp_type").asInt(0) == 1 ? "pay_media_id" : "media_id", "media_" + id);
            pic.put("temp_img_url", "https://mmbiz.qpic.cn/stub/" + id + "/" + Integer.toHexString(req.path("img_url").asText().hashCode()));
            return WeChatShop.wrap("pic_file", pic);
        }));
        routes.put("/product/address/get_list", ex -> WeChatShop.call(ex, req -> {
            ObjectNode out = WeChatShop.wrap("address_list", ADDRESSES.deepCopy());
            out.put("total_num", ADDRESSES.size());
            return out;
        }));
        routes.put("/product/spu/add", ex -> WeChatShop.call(ex, req -> {
            if (blank(req, "title")) {
                return null;
            }
            long productId = IDS.incrementAndGet();
            ObjectNode spu = ((ObjectNode) req).deepCopy();
            spu.remove("skus");
            spu.put("product_id", productId).put("status", 0).put("edit_status", 2);
            WeChatShop.STORES.get("spu").put(String.valueOf(productId), spu);
            for (JsonNode sku : req.path("skus")) {
                addSku(productId, sku);
            }
            ObjectNode data = StubServer.JSON.createObjectNode().put("product_id", productId).put("out_product_id", spu.path("out_product_id").asText());
            return WeChatShop.wrap("data", data);
        }));
        routes.put("/product/spu/update", ex -> WeChatShop.call(ex, req -> {
            ObjectNode spu = spu(req);
            if (spu == null) {
                return null;
            }
            copy(req, spu, "product_id", "skus");
            spu.put("edit_status", 2);
            return WeChatShop.wrap("data", StubServer.JSON.createObjectNode().put("product_id", spu.path("product_id").asLong()));
        }));
        routes.put("/product/spu/del", ex -> WeChatShop.call(ex, req -> {
            ObjectNode spu = spu(req);
            if (spu == null) {
                return null;
            }
            String productId = spu.path("product_id").asText();
            WeChatShop.STORES.get("spu").remove(productId);
            WeChatShop.STORES.get("sku").values().removeIf(sku -> sku.path("product_id").asText().equals(productId));
            return StubServer.JSON.createObjectNode();
        }));
        routes.put("/product/spu/listing", ex -> WeChatShop.call(ex, req -> spuStatus(req, 5)));
        routes.put("/product/spu/delisting", ex -> WeChatShop.call(ex, req -> spuStatus(req, 11)));
        routes.put("/product/sku/batch_add", ex -> WeChatShop.call(ex, req -> {
            for (JsonNode sku : req.path("skus")) {
                if (WeChatShop.get("spu", sku.path("product_id").asText()) == null) {
                    return null;
                }
            }
            ArrayNode data = StubServer.JSON.createArrayNode();
            for (JsonNode sku : req.path("skus")) {
                data.addObject().put("sku_id", addSku(sku.path("product_id").asLong(), sku)).put("out_sku_id", sku.path("out_sku_id").asText());
            }
            return WeChatShop.wrap("data", data);
        }));
        routes.put("/product/sku/del", ex -> WeChatShop.call(ex, req ->
                WeChatShop.STORES.get("sku").remove(req.path("sku_id").asText()) == null ? null : StubServer.JSON.createObjectNode()));
        routes.put("/product/sku/update", ex -> WeChatShop.call(ex, req -> skuSet(req, "thumb_img", "sale_price", "market_price", "stock_num", "sku_code", "bar_code", "sku_attrs", "out_sku_id")));
        routes.put("/product/sku/update_price", ex -> WeChatShop.call(ex, req -> skuSet(req, "sale_price", "market_price")));
        routes.put("/product/sku/update_stock", ex -> WeChatShop.call(ex, req -> skuSet(req, "stock_num")));
        routes.put("/product/coupon/create", ex -> WeChatShop.call(ex, req -> {
            if (blank(req, "name") || !req.has("type")) {
                return null;
            }
            long couponId = IDS.incrementAndGet();
            ObjectNode coupon = ((ObjectNode) req).deepCopy();
            coupon.put("coupon_id", couponId).put("status", 1);
            WeChatShop.STORES.get("coupon").put(String.valueOf(couponId), coupon);
            return WeChatShop.wrap("data", StubServer.JSON.createObjectNode().put("coupon_id", couponId));
        }));
        routes.put("/product/coupon/update", ex -> WeChatShop.call(ex, req -> {
            ObjectNode coupon = WeChatShop.get("coupon", req.path("coupon_id").asText());
            if (coupon == null || coupon.path("status").asInt() != 1) {
                return null;
            }
            copy(req, coupon, "coupon_id", "status");
            return WeChatShop.wrap("data", StubServer.JSON.createObjectNode().put("coupon_id", coupon.path("coupon_id").asLong()));
        }));
        routes.put("/product/coupon/update_status", ex -> WeChatShop.call(ex, req -> {
            ObjectNode coupon = WeChatShop.get("coupon", req.path("coupon_id").asText());
            if (coupon == null) {
                return null;
            }
            coupon.put("status", req.path("status").asInt());
            return StubServer.JSON.createObjectNode();
        }));
        routes.put("/stub/wechat/shop_user_coupon", ex -> {
            ObjectNode held = ((ObjectNode) StubServer.json(ex)).deepCopy();
            held.put("user_coupon_id", IDS.incrementAndGet());
            synchronized (WeChatShop.STORES) {
                USER_COUPONS.add(held);
            }
            WeChat.ok(ex, held.toString());
        });
        routes.put("/product/coupon/get_user_coupon_list", ex -> WeChatShop.call(ex, req -> {
            String openid = req.path("openid").asText(req.path("open_id").asText(""));
            ArrayNode list = StubServer.JSON.createArrayNode();
            USER_COUPONS.forEach(held -> {
                if (held.path("openid").asText().equals(openid)) {
                    list.add(held);
                }
            });
            ObjectNode out = WeChatShop.wrap("user_coupon_list", list);
            out.put("total_num", list.size());
            return out;
        }));
        routes.put("/product/order/get", ex -> WeChatShop.call(ex, req -> WeChatShop.one("order", req.path("order_id").asText(), "order")));
        routes.put("/product/order/change_merchant_notes", ex -> WeChatShop.call(ex, req -> {
            ObjectNode order = WeChatShop.get("order", req.path("order_id").asText());
            if (order == null) {
                return null;
            }
            order.with("ext_info").put("merchant_notes", req.path("merchant_notes").asText());
            return StubServer.JSON.createObjectNode();
        }));
        routes.put("/product/aftersale/acceptapply", ex -> WeChatShop.call(ex, req -> afterSaleStatus(req, "MERCHANT_ACCEPTED")));
        routes.put("/product/aftersale/reject", ex -> WeChatShop.call(ex, req -> afterSaleStatus(req, "MERCHANT_REJECTED")));
    }

    static boolean blank(JsonNode req, String field) {
        return req.path(field).asText("").isEmpty();
    }

    /** Copies the request's fields onto item, leaving out the named ones. */
    static void copy(JsonNode req, ObjectNode item, String... keep) {
        Iterator<Map.Entry<String, JsonNode>> fields = req.fields();
        outer:
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            for (String k : keep) {
                if (k.equals(f.getKey())) {
                    continue outer;
                }
            }
            item.set(f.getKey(), f.getValue());
        }
    }

    /** The product named by product_id, else by out_product_id. */
    static ObjectNode spu(JsonNode req) {
        ObjectNode spu = WeChatShop.get("spu", req.path("product_id").asText());
        if (spu == null && !blank(req, "out_product_id")) {
            spu = WeChatShop.filter("spu", i -> i.path("out_product_id").asText().equals(req.path("out_product_id").asText()))
                    .stream().findFirst().orElse(null);
        }
        return spu;
    }

    static ObjectNode spuStatus(JsonNode req, int status) {
        ObjectNode spu = spu(req);
        if (spu == null) {
            return null;
        }
        spu.put("status", status);
        return StubServer.JSON.createObjectNode();
    }

    static long addSku(long productId, JsonNode sku) {
        long skuId = IDS.incrementAndGet();
        ObjectNode copy = ((ObjectNode) sku).deepCopy();
        copy.put("sku_id", skuId).put("product_id", productId).put("status", 0);
        WeChatShop.STORES.get("sku").put(String.valueOf(skuId), copy);
        return skuId;
    }

    static ObjectNode skuSet(JsonNode req, String... names) {
        ObjectNode sku = WeChatShop.get("sku", req.path("sku_id").asText());
        if (sku == null) {
            return null;
        }
        for (String name : names) {
            if (req.has(name)) {
                sku.set(name, req.get(name));
            }
        }
        return StubServer.JSON.createObjectNode();
    }

    static ObjectNode afterSaleStatus(JsonNode req, String status) {
        ObjectNode afterSale = WeChatShop.get("aftersale", req.path("order_id").asText());
        if (afterSale == null) {
            return null;
        }
        afterSale.put("status", status);
        if (req.has("reject_reason")) {
            afterSale.put("reject_reason", req.path("reject_reason").asText());
        }
        return StubServer.JSON.createObjectNode();
    }
}
