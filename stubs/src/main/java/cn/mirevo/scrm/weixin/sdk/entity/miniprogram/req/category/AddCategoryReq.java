/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the body of the mini-program's addcategory call. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.category;

import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category.AddCategoriesDto;

import java.util.List;

import lombok.Data;

@Data
public class AddCategoryReq {
    private List<AddCategoriesDto> categories;
}
