/* Stand-in for the customer centre's follow-record dtos (outside code): a radar (tracked link) view. */
package cn.mirevo.customer.center.dto.req.follow;

import java.util.Date;
import lombok.Data;

@Data
public class RadarInfoDto {
    private Date viewTime;
    private Integer progress;
    private Long duration;
    private String fileUrl;
    private String title;
}
