/* Stand-in for the pay service's client component (outside code): signs a request to the pay centre. The program registers it
   itself (@Import), so it is no component here. The sign is an MD5 over the request's fields, as PayOrderService checks it. */
package cn.mirevo.pay.business.component;

import cn.mirevo.pay.business.dto.request.OrderRequest;
import org.apache.commons.codec.digest.DigestUtils;

public class PayCertBackgroundService {

    /** MD5 (hex) of requestId, channelType, corpId, totalAmount, the business order number and params, joined with '&'. */
    public String getSign(OrderRequest request) {
        return sign(request);
    }

    public static String sign(OrderRequest request) {
        String bizOrderNum = request.getOrderHeaderDto() == null ? null : request.getOrderHeaderDto().getBizOrderNum();
        return DigestUtils.md5Hex(request.getRequestId() + "&" + request.getChannelType() + "&" + request.getCorpId() + "&"
                + request.getTotalAmount() + "&" + bizOrderNum + "&" + request.getParams());
    }
}
