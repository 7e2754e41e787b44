/* Stand-in for the customer centre's request dtos (outside code): one customer's stage from one member, in a batch. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

@Data
public class CustomerStageReq {
    private Long userId;
    private String weworkUserNum;
    private String customerNum;
    private Long stageId;
    private Long finalStageId;
    private Integer status;
    private String remark;
    private String stageReason;
}
