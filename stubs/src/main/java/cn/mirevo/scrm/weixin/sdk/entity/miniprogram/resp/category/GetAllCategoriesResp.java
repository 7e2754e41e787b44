/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the GetAllCategoriesResp data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.category;

import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category.CategoriesListDto;

import lombok.Data;

@Data
public class GetAllCategoriesResp {
    private CategoriesListDto categoriesList;
}
