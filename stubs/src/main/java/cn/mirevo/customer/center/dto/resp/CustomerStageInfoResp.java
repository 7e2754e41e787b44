/* Stand-in for the customer centre's response dtos (outside code): a customer's stage as last set. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class CustomerStageInfoResp {
    private String weworkUserNum;
    private Long stageId;
    private Long finalStageId;
    private Integer status;
    private String remark;
    private Long stageReasonId;
}
