/*
 * Price breakdown of an order, read by Jackson from snake_case keys through aliases.
 */
package com.syrizo.scrm.order.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class PriceInfoDto {
    /**
     * 商品总价, 单位为分
     */
    @JsonAlias("product_price")
    private Long productPrice;

    @JsonAlias("order_price")
    private Long orderPrice;

    /**
     * It has no alias, so only the key "freight" fills it.
     */
    private Long freight;

    @JsonAlias("discounted_price")
    private Long discountedPrice;

    /**
     * For a Boolean wrapper, Lombok names the accessors getIsDiscounted and setIsDiscounted, so
     * Jackson writes the key isDiscounted. The field stays null when the key is absent.
     */
    @JsonAlias("is_discounted")
    private Boolean isDiscounted;
    /**
     * 改价优惠，如需改价才有该字段
     */
    @JsonAlias("change_down_price")
    private Long changeDownPrice;
}
