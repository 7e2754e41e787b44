/* Stand-in for the customer centre's event dtos (outside code): a customer's events of some types in a time range, a page at a time. */
package cn.mirevo.customer.center.dto.req.event;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class EventQueryParams {
    private Long bizId;
    private String customerNum;
    private Date startTime;
    private Date endTime;
    private List<EventListQueryParams> typeParams;
    private PageDto pageDto;
}
