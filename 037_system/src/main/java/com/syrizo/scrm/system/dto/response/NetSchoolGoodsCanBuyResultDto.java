/*
 * Wraps the buyability answer in the net school's code and msg envelope.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校商品能否购买接口的返回
 */
@Data
public class NetSchoolGoodsCanBuyResultDto {

    private int code;

    private String msg;

    private NetSchoolGoodsCanBuyRespDto data;
}
