/* Stand-in for the pay service's dtos (outside code): a payment the pay centre opened, with what the payer's client needs to pay it. */
package cn.mirevo.pay.business.dto.response;

import java.util.Map;
import lombok.Data;

@Data
public class OrderData {
    /** the pay centre's order number */
    private String orderNum;
    /** the channel's (WeChat's) trade number */
    private String outOrderNum;
    /** the page an H5 payment goes on to */
    private String jumpUrl;
    /** the channel's parameters for the payer's client: JSAPI timeStamp, nonceStr, package, signType, sign, appId, mchId;
     *  H5 mwebUrl; NATIVE codeUrl; all prepayId and tradeType */
    private Map<String, Object> extraData;
}
