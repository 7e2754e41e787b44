/* Stand-in for the customer centre's response dtos (outside code): a customer passed from a released member to a bound one. */
package cn.mirevo.customer.center.dto.resp;

import java.util.Date;
import lombok.Data;

@Data
public class CustomerInheritLogResp {
    private String fromWeworkUserNum;
    private String toWeworkUserNum;
    private Date inheritTime;
}
