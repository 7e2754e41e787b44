/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the answer of the mini-shop category list. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.CategoryItem;
import java.util.List;
import lombok.Data;

@Data
public class CategoryResp {
    private List<CategoryItem> catList;
}
