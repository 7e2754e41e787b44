/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the AddCategoriesDto data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category;

import java.util.List;

import lombok.Data;

@Data
public class AddCategoriesDto {
    private List<CerticateItem> certicates;
    private Integer first;
    private Integer second;
}
