/* Stand-in for the WeChat mini-shop SDK (outside code): request to add a product. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SkuItem;
import com.syrizo.scrm.shop.dto.AttrItem;
import com.syrizo.scrm.shop.dto.spu.dto.CategoryLevelDto;
import com.syrizo.scrm.shop.dto.spu.dto.CouponCodeInfo;
import com.syrizo.scrm.shop.dto.spu.dto.ExpressInfo;
import com.syrizo.scrm.shop.dto.spu.dto.DescInfoDto;
import java.util.List;
import lombok.Data;

@Data
public class SpuAddReq {
    private String outProductId;
    private String title;
    private String subTitle;
    private List<String> headImg;
    private DescInfoDto descInfo;
    private String brandId;
    private List<CategoryLevelDto> cats;
    private List<AttrItem> attrs;
    private String model;
    private ExpressInfo expressInfo;
    private List<SkuItem> skus;
    private CouponCodeInfo couponcodeInfo;
    private Integer productType;
}
