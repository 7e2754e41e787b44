/* Stand-in for the customer centre's order dtos (outside code): one pay record of an order; isDeleted 1 removes the record with that num. */
package cn.mirevo.customer.center.dto.req.order;

import java.util.Date;
import lombok.Data;

@Data
public class OrderRecordReq {
    private Long bizId;
    private String orderNo;
    private String num;
    private String source;
    private String productLineId;
    private String payNo;
    private Integer channelType;
    private Long payAmount;
    private Date payTime;
    private Integer entry;
    private Integer isDeleted;
    private Integer newLeads;
}
