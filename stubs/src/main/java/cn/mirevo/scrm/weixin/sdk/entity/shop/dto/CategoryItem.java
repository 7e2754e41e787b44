/* Stand-in for the WeChat mini-shop SDK (outside code): one shop category. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CategoryItem {
    private Long catId;
    /** the parent category id, 0 at the root */
    @JsonProperty("f_cat_id")
    private Long fCatId;
    private String name;
}
