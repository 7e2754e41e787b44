/* Stand-in for the customer centre's order-statistics dtos (outside code): whose order customers to count by area. */
package cn.mirevo.customer.center.dto.req;

import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class CcCustomerAreaReq {
    private Long bizId;
    /** Only these customers, when given. */
    private List<String> customerNums;
    private Date startTime;
    private Date endTime;
}
