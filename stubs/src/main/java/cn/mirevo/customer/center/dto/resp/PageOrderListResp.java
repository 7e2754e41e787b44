/* Stand-in for the customer centre's order dtos (outside code): one page of orders. */
package cn.mirevo.customer.center.dto.resp;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import lombok.Data;

@Data
public class PageOrderListResp {
    private List<OrderListResp> list;
    private PageDto pageDto;
}
