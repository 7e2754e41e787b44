package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询类型请求dto
 *
 */

@NoArgsConstructor
@Data
public class CustomerOrderSkuListReqDto {

    /**
     * 商品名称
     */
    private String skuName;
}
