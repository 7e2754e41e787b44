/*
 * Edit request made of every create field plus the id of the product being edited.
 */
package com.syrizo.scrm.goods.req;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 编辑商品: 新建商品的内容加上商品 id
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SpuUpdateReq extends SpuCreateReq {
    private String productId;

    @Override
    public void validate() {
        // The id is checked before the inherited create checks, so a missing id is the first error
        // reported.
        Preconditions.checkArgument(StringUtils.isNotBlank(productId), "productId不能为空");
        super.validate();
    }
}
