/* Stand-in for the customer centre's response dtos (outside code): one order of a customer; amounts in ten-thousandths of a yuan. */
package cn.mirevo.customer.center.dto.resp;

import java.util.Date;
import lombok.Data;

@Data
public class CustomerOrderInfoResp {
    private Long bizId;
    private String orderNo;
    private String skuNames;
    private Long orderAmount;
    private Long paidAmount;
    private Integer status;
    private Date orderTime;
    private Long userId;
    private String userName;
    private Long createBy;
    private String createName;
}
