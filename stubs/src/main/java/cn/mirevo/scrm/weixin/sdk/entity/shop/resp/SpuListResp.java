/* Stand-in for the WeChat mini-shop SDK (outside code): answer of a page of products. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpuItemDto;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SpuListResp extends WxShopBaseResp {
    private List<SpuItemDto> spus;
    private Integer totalNum;
}
