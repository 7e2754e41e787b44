/* Stand-in for the customer centre's follow-record dtos (outside code): stage before and after a change. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

@Data
public class StageInfoDto {
    private CsStage oldStage;
    private CsStage newStage;
}
