/* Stand-in for the customer centre's follow-record dtos (outside code): basic info before and after a change. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

@Data
public class BaseInfoDto {
    private CsBaseInfo oldBasicInfo;
    private CsBaseInfo newBasicInfo;
}
