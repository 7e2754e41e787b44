/* Stand-in for the customer centre's response dtos (outside code): one follow record. */
package cn.mirevo.customer.center.dto.resp;

import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import java.util.Date;
import lombok.Data;

@Data
public class FollowResp {
    private String customerNum;
    private String weworkUserNum;
    private String weworkUserName;
    private Long userId;
    private String source;
    private Integer followType;
    private String followContent;
    private Date followTime;
    private JsonContentDto jsonContent;
}
