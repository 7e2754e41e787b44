/* Stand-in for the customer centre's follow-record dtos (outside code): a member's follow-up note. */
package cn.mirevo.customer.center.dto.req.follow;

import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class FollowInfoDto {
    private String remark;
    private String callRecordId;
    private List<CsAttachInfoDto> attachments;
    private Integer type;
    private Long createBy;
    private Date appointmentTime;
}
