/* Stand-in for the WeChat mini-shop SDK (outside code): one sku to add. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import com.syrizo.scrm.shop.dto.AttrItem;
import java.util.List;
import lombok.Data;

@Data
public class SkuAddReq {
    private Long productId;
    private String outProductId;
    private String outSkuId;
    private String thumbImg;
    private Long salePrice;
    private Long marketPrice;
    private Long stockNum;
    private String skuCode;
    private String barCode;
    private List<AttrItem> skuAttrs;
}
