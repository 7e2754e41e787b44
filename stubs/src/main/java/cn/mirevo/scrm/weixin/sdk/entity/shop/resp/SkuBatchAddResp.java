/* Stand-in for the WeChat mini-shop SDK (outside code): answer of a batch sku add. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuIdReq;
import java.util.List;
import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class SkuBatchAddResp extends ErrorCode {
    private List<SkuIdReq> data;
}
