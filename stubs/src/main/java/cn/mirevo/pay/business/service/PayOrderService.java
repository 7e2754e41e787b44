/* Stand-in for the pay centre's order service (outside code): opens payments and answers their state, in memory. Nothing is paid
   here: a payment stays unpaid until a test's own call (markPaid) says it was paid. */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.component.PayCertBackgroundService;
import cn.mirevo.pay.business.dto.request.OrderQuerySimpleRequest;
import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.OrderData;
import cn.mirevo.pay.business.dto.response.OrderQueryData;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.status.OrderStatus;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class PayOrderService {

    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis() % 1000000);
    /** the pay centre's order number to the payment's state */
    private final Map<String, OrderStatus> orders = new ConcurrentHashMap<>();
    /** requestId to the order opened for it, so a request sent again opens no second payment */
    private final Map<String, OrderData> byRequest = new ConcurrentHashMap<>();

    /**
     * Opens an unpaid payment. Code 1 for a request without requestId, channel, amount or business order number, code 2 for
     * a sign that does not match the request, code 3 for a JSAPI request without openid.
     */
    public BaseResponse<OrderData> order(OrderRequest request) {
        PayChannelType channel = PayChannelType.get(request.getChannelType());
        if (StringUtils.isBlank(request.getRequestId()) || channel == null || StringUtils.isBlank(request.getTotalAmount())
                || request.getOrderHeaderDto() == null || StringUtils.isBlank(request.getOrderHeaderDto().getBizOrderNum())) {
            return BaseResponse.fail(1, "requestId, channelType, totalAmount and orderHeaderDto.bizOrderNum are required");
        }
        if (!PayCertBackgroundService.sign(request).equals(request.getSign())) {
            return BaseResponse.fail(2, "bad sign");
        }
        JSONObject params = StringUtils.isBlank(request.getParams()) ? new JSONObject() : JSON.parseObject(request.getParams());
        if (channel == PayChannelType.WEIXIN_JSAPI && StringUtils.isBlank(params.getString("openid"))) {
            return BaseResponse.fail(3, "openid is required");
        }
        OrderData data = byRequest.computeIfAbsent(request.getRequestId(), k -> open(channel, params));
        return BaseResponse.success(data);
    }

    /** The payment's state; code 4 for an order number the pay centre does not know. */
    public BaseResponse<OrderQueryData> queryOrderSimple(OrderQuerySimpleRequest request) {
        OrderStatus status = request.getOrderNum() == null ? null : orders.get(request.getOrderNum());
        if (status == null) {
            return BaseResponse.fail(4, "order not found");
        }
        OrderQueryData data = new OrderQueryData();
        data.setOrderNum(request.getOrderNum());
        data.setOrderStatus(status);
        return BaseResponse.success(data);
    }

    /** Stub-only, a test's own call standing for the payer: marks the payment paid. */
    public void markPaid(String orderNum) {
        orders.replace(orderNum, OrderStatus.PAID);
    }

    private OrderData open(PayChannelType channel, JSONObject params) {
        String orderNum = "PO" + seq.incrementAndGet();
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> extra = new HashMap<>();
        extra.put("prepayId", prepayId);
        OrderData data = new OrderData();
        data.setOrderNum(orderNum);
        data.setOutOrderNum("T" + orderNum);
        if (channel == PayChannelType.WEIXIN_H5) {
            extra.put("tradeType", "MWEB");
            extra.put("mwebUrl", "weixin://wap/pay?prepay_id=" + prepayId);
            data.setJumpUrl((String) extra.get("mwebUrl"));
        } else if (channel == PayChannelType.WEIXIN_NATIVE) {
            extra.put("tradeType", "NATIVE");
            extra.put("codeUrl", "weixin://wxpay/bizpayurl?pr=" + orderNum);
        } else {
            extra.put("tradeType", "JSAPI");
            extra.put("appId", params.getString("wxAppId"));
            extra.put("mchId", "stubmch");
            extra.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            extra.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
            extra.put("package", "prepay_id=" + prepayId);
            extra.put("signType", "MD5");
            extra.put("sign", org.apache.commons.codec.digest.DigestUtils.md5Hex(orderNum + prepayId));
        }
        data.setExtraData(extra);
        orders.put(orderNum, OrderStatus.UNPAID);
        return data;
    }
}
