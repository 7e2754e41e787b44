/* Stand-in for the customer centre's follow-record dtos (outside code): a customer's basic info. */
package cn.mirevo.customer.center.dto.req.follow;

import java.util.List;
import lombok.Data;

@Data
public class CsBaseInfo {
    private String remarkName;
    private List<String> remarkMobile;
    private String description;
    private String region;
}
