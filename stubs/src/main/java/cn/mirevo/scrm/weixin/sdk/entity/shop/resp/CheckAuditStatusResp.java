/* Stand-in for the WeChat mini-shop SDK (outside code): answer of the shop audit-status query. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.CheckAuditStatusData;
import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class CheckAuditStatusResp extends ErrorCode {
    private CheckAuditStatusData data;
}
