/* Stand-in for the customer centre's follow-record dtos (outside code): a customer stage. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

@Data
public class CsStage {
    private Long stageId;
    private String stageName;
    private Integer type;
    private String stageValue;
}
