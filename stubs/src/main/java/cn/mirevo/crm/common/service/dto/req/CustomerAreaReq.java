/* Stand-in for the CRM's statistics dtos (outside code): which customers to count by area. */
package cn.mirevo.crm.common.service.dto.req;

import com.google.common.base.Preconditions;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import lombok.Data;

@Data
public class CustomerAreaReq {
    /** A MapTypeEnum value. */
    private Integer mapType;
    private Long bizId;
    /** Only these customers, when given. */
    private List<String> customerNums;
    private Date startTime;
    private Date endTime;

    public void validateParam() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId不能为空");
        Preconditions.checkArgument(startTime == null || endTime == null || !startTime.after(endTime), "开始时间不能晚于结束时间");
    }
}
