/* Stand-in for the customer centre's event dtos (outside code): what an event carries. */
package cn.mirevo.customer.center.dto.req.event;

import java.util.Date;
import java.util.List;
import cn.mirevo.customer.center.dto.req.follow.FormSubmitDto;
import lombok.Data;

@Data
public class EventData {
    private String accessNum;
    private String mobile;
    private Boolean newMobile;
    private EventModule module;
    private EventPage page;
    private EventSharer sharer;
    private EventVisitor visitor;
    private AccessInfo accessInfo;
    private List<FormSubmitDto> submitList;
    private String orderNo;
    private String orderType;
    private Long orderAmount;
    private Date createTime;
}
