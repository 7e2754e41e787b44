/* Stand-in for the customer centre's follow-record dtos (outside code): one follow record of a customer. */
package cn.mirevo.customer.center.dto.req.follow;

import java.util.Date;
import lombok.Data;

@Data
public class FollowReq {
    private Long bizId;
    private String customerNum;
    private String weworkUserNum;
    private String weworkUserName;
    private Long userId;
    private String source;
    private Integer followType;
    private String followContent;
    private String viewContent;
    private Date followTime;
    private JsonContentDto jsonContent;
}
