/* Stand-in for the customer centre's request dtos (outside code): a customer's stage set by one member. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

@Data
public class SetStageReq {
    private Long bizId;
    private String customerNum;
    private String source;
    private Long userId;
    private String weworkUserNum;
    private Long stageId;
    private Long finalStageId;
    private Integer status;
    private String remark;
    private String stageReason;
    private Long stageReasonId;
    /** The CRM product line (number) the stage is set in. */
    private String productLineId;
}
