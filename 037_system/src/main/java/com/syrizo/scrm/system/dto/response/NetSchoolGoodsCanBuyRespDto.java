/*
 * Gives the buyability flag and a message that explains the result.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 商品能否购买
 */
@Data
public class NetSchoolGoodsCanBuyRespDto {

    /**
     * 1-能 2-不能
     */
    private Integer isCanBuy;

    private String message;
}
