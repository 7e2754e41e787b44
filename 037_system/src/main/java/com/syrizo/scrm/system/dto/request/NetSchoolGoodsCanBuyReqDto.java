/*
 * Request to check whether a goods item can be bought by its skuNo.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class NetSchoolGoodsCanBuyReqDto {

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 商品编号
     */
    private String skuNo;

    public void validateParams() {
        // A null or blank skuNo throws IllegalArgumentException, while mobile is not checked.
        Preconditions.checkArgument(StringUtils.isNotBlank(skuNo), "商品编号不能为空");
    }

}
