/* Stand-in for the customer centre's order dtos (outside code): what is submitted with an order besides the order itself: its pay records, refunds, shipments, address and the customer. */
package cn.mirevo.customer.center.dto.req.order;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import java.util.List;
import lombok.Data;

@Data
public class OrderSubmitReq {
    private Long bizId;
    private String source;
    private List<OrderRecordReq> orderRecordReqs;
    private List<SetOrderRefundInfoReq> orderRefundInfoReqs;
    private List<LogisticsReq> logisticsReqs;
    private AddressReq addressReq;
    private CustomerDetailReq leadsReq;
}
