/*
 * Response payload holding one goods id, which Jackson reads and writes under the JSON key
 * goods_id.
 */
package com.syrizo.scrm.coupon.resp;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;

@Data
public class BjyGoodsResp  implements Serializable {
    /*
    * goodsid
    * */
    @JsonProperty("goods_id")
    private String goodsId;
}
