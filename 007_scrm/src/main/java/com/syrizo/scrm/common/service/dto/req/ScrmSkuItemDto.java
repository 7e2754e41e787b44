/*
 * Carries one SKU's IDs, prices and stock, and validate checks the outside IDs, price ranges and
 * stock before use.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class ScrmSkuItemDto implements Serializable {
    String productId;
    String skuId;
    String outProductId;
    String outSkuId;
    String thumbImg;
    Long salePrice;
    Long marketPrice;
    /**
     * With the no-args constructor, stock defaults to 9999999 and so passes the positive-stock
     * check.
     */
    Long stockNum = 9999999L;
    String skuCode;
    String barCode;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(outProductId) && StringUtils.length(outProductId) <= 32, "outProductId不能为空,且最大长度为32");
        Preconditions.checkArgument(StringUtils.isNotBlank(outSkuId) && StringUtils.length(outSkuId) <= 32, "outSkuId不能为空,且最大长度为32");
        // Bounds are inclusive: 0 and 10000000000000 pass, and a null salePrice fails.
        Preconditions.checkArgument(Objects.nonNull(salePrice) && salePrice >= 0 && salePrice <= 10000000000000L, "salePrice以毫为单位，不超过1000000000");
        // marketPrice is optional; when set it must not be below salePrice, so 500 against 500
        // passes and 499 fails.
        if (Objects.nonNull(marketPrice)) {
            Preconditions.checkArgument(marketPrice >= 0 && marketPrice <= 10000000000000L, "marketPrice以毫为单位，不超过1000000000");
            Preconditions.checkArgument(marketPrice >= salePrice, "marketPrice必须比salePrice大");
        }
        Preconditions.checkArgument(Objects.nonNull(stockNum) && stockNum > 0, "stockNum不能为空");
    }

}
