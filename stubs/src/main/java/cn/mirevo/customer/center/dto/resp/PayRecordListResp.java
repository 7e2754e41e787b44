/* Stand-in for the customer centre's pay-record dtos (outside code): one pay record with its order's amounts (in ten-thousandths of a yuan). */
package cn.mirevo.customer.center.dto.resp;

import java.util.Date;
import lombok.Data;

@Data
public class PayRecordListResp {
    private String num;
    private String orderNo;
    private Long bizId;
    private String sourceDesc;
    private String skuName;
    private Long orderAmount;
    private Long discountAmount;
    private Long paidAmount;
    private Long totalRemainAmount;
    private Long payAmount;
    private Integer payStatus;
    private String typeDesc;
    private Date payTime;
    private String customerName;
    private String customerPhone;
    private Long userId;
}
