/* Stand-in for the customer centre's order dtos (outside code): one pay record of an order. */
package cn.mirevo.customer.center.dto.resp;

import java.util.Date;
import lombok.Data;

@Data
public class OrderPayRecordResp {
    private String num;
    private String payNo;
    private Integer channelType;
    private Long payAmount;
    private Integer payStatus;
    private Date payTime;
}
