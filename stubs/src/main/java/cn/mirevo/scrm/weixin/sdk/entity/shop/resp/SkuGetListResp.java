/* Stand-in for the WeChat mini-shop SDK (outside code): answer of a product's skus. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SkuItem;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SkuGetListResp extends WxShopBaseResp {
    private List<SkuItem> skus;
}
