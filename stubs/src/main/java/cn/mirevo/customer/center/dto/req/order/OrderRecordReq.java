/* Stand-in for the customer centre's order dtos (outside code): one pay record of an order; isDeleted 1 removes the record with that num. */
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

@Data
public class OrderRecordReq {
    private Long bizId;
    private String orderNo;
    private String num;
    private String source;
    private String payNo;
    private Integer channelType;
    private Long payAmount;
    private Integer entry;
    private Integer isDeleted;
    private Integer newLeads;
}
