/* Stand-in for the WeChat mini-shop SDK (outside code): skus to add at once. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import java.util.List;
import lombok.Data;

@Data
public class SkuBatchAddReq {
    private List<SkuAddReq> skus;
}
