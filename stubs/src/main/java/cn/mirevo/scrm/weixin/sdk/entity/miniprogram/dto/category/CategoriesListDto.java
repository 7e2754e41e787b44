/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the CategoriesListDto data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class CategoriesListDto {
    @JsonProperty("categories")
    private List<CategoriesDto> categoriesDto;
}
