/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the CategoriesDto data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category;

import lombok.Data;

@Data
public class CategoriesDto {
    private Integer father;
    private Integer id;
    private String name;
    private Integer level;
}
