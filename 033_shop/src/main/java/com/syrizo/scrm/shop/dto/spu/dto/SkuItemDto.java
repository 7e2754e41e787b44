/*
 * Describes one product SKU: its identifiers, prices, stock, codes, attribute list and school
 * fields. validate() checks the fields in a fixed order and throws IllegalArgumentException at the
 * first failure. The order is external ids, sale price, optional market price, the thumbnail image
 * (unless HttpHeadUtils.isWxResource accepts it), stock, and then each attribute's own validate().
 */
package com.syrizo.scrm.shop.dto.spu.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.shop.dto.AttrItem;
import com.syrizo.scrm.utils.HttpHeadUtils;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 商品sku基本信息
 *
 */

@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Getter
@Setter
public class SkuItemDto {

    String productId;

    String skuId;

    String outProductId;

    String outSkuId;

    String thumbImg;    //属性图片,最大2MB

    Long salePrice;

    Long marketPrice;

    /**
     * Defaults to 9999999, so an SKU whose stock is never set still passes the positive-stock
     * check in validate().
     */
    Long stockNum = 9999999L;

    String skuCode;

    String barCode;

    List<AttrItem> skuAttrs;

    /** 网校商品: 校区id */
    Long netSchoolId;

    /** 网校商品: 校区名称 */
    String netSchoolName;

    /**
     * 商品sku校验规则
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(outProductId) && StringUtils.length(outProductId) <= 32,
                "outProductId不能为空,且最大长度为32");
        Preconditions.checkArgument(StringUtils.isNotBlank(outSkuId) && StringUtils.length(outSkuId) <= 32,
                "outSkuId不能为空,且最大长度为32");
        // Prices are in fen per the message. salePrice is rejected when null here, so the
        // comparison with it further down never unboxes null.
        Preconditions.checkArgument(Objects.nonNull(salePrice) && salePrice >= 0 && salePrice <= 1000000000,
                "salePrice以分为单位，不超过1000000000");

        if (Objects.nonNull(marketPrice)) {
            Preconditions.checkArgument(marketPrice >= 0 && marketPrice <= 1000000000,
                    "marketPrice以分为单位，不超过1000000000");
            // Equal prices pass: a marketPrice of 500 with a salePrice of 500 satisfies >=.
            Preconditions.checkArgument(marketPrice >= salePrice, "marketPrice必须比salePrice大");
        }
        // Blank values and URLs accepted by isWxResource are skipped. Any other value is checked
        // for image format and a size of 2, each check with its own error message.
        if (StringUtils.isNotBlank(thumbImg) && !HttpHeadUtils.isWxResource(thumbImg)) {
            HttpHeadUtils.checkImgAndSize(thumbImg, "商品属性图片格式不正确", 2, "商品属性图片最大2MB");
        }
        Preconditions.checkArgument(Objects.nonNull(stockNum) && stockNum > 0, "stockNum不能为空");
        // A null or empty attribute list is allowed; otherwise every item must pass its own
        // validation.
        if (CollectionUtils.isNotEmpty(skuAttrs)) {
            for(AttrItem attrItem:skuAttrs){
                attrItem.validate();
            }

        }
    }


}
