/*
 * Request for a product lookup by one of two ID collections, with validate enforcing that choice.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

@Data
public class ScrmProductQueryReq implements Serializable {
    private Long bizId;
    private Collection<String> productIds;
    private Collection<String> outProductIds;
    private Integer source;

    public void validate() {
        // Exactly one ID collection must be non-null; an empty collection still passes.
        Preconditions.checkArgument(productIds != null || outProductIds != null, "查询的商品ID不能为空");
        Preconditions.checkArgument(productIds == null || outProductIds == null, "查询条件选择其一");
    }
}
