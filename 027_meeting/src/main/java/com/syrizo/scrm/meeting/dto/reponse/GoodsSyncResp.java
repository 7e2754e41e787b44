/*
 * Serializable holder that binds the single goods_id JSON key to goodsId.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;

@Data
public class GoodsSyncResp implements Serializable {

    @JsonProperty("goods_id")
    private String goodsId;
}
