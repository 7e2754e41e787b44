/* Stand-in for the customer centre's order-statistics dtos (outside code): which orders the big screen counts. */
package cn.mirevo.customer.center.dto.req.order;

import com.google.common.base.Preconditions;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import lombok.Data;

@Data
public class BigScreenOrderReq {
    private Long bizId;
    /** Orders placed (for the list: paid) in this period; open ends when null. */
    private Date startTime;
    private Date endTime;
    /** Department and member numbers the caller picked; userIdLongs are their users, whose orders count. */
    private List<String> depIds;
    private List<String> userIds;
    private List<Long> userIdLongs;
    /** The main business counts the orders of every business but the excluded ones. */
    private Boolean isSystemAdmin;
    private List<Long> excludeBizIds;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId不能为空");
        Preconditions.checkArgument(startTime == null || endTime == null || !startTime.after(endTime), "开始时间不能晚于结束时间");
    }
}
