/* Stand-in for the pay service's dtos (outside code): a request to the pay centre to open a payment. */
package cn.mirevo.pay.business.dto.request;

import cn.mirevo.pay.business.dto.vo.OrderHeaderDto;
import lombok.Data;

@Data
public class OrderRequest {
    /** the caller's unique id of this request */
    private String requestId;
    /** see PayChannelType */
    private Integer channelType;
    private String corpId;
    private String subject;
    /** yuan */
    private String totalAmount;
    private OrderHeaderDto orderHeaderDto;
    /** the channel's extra parameters, as JSON (openid, wxAppId, spbillCreateIp, productId, sceneInfo) */
    private String params;
    /** PayCertBackgroundService.getSign of this request */
    private String sign;
}
