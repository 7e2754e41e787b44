/* Stand-in for the customer centre's response dtos (outside code): order counts per achieving user. */
package cn.mirevo.customer.center.dto.resp;

import java.util.Map;
import lombok.Data;

@Data
public class OrderTotalResp {
    /** User id to the number of the user's orders. */
    private Map<Long, Integer> userOrderCount;
}
