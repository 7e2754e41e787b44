/*
 * Counts SPUs per status group. Every counter starts at 0, two through field initializers and
 * three in the constructor, so a count that is never set reads as 0 rather than null.
 */
package com.syrizo.scrm.goods.resp;

import lombok.Data;

@Data
public class SpuStatusStatisticResp {

    /**
     * 商品总数
     */
    private Integer totalCount;
    /**
     * 出售中的商品数量
     */
    private Integer listingCount;
    /**
     * 停售商品数
     */
    private Integer delistCount;

    private Integer waitListCount = 0;

    private Integer deleteCount = 0;

    public SpuStatusStatisticResp() {
        totalCount = 0;
        listingCount = 0;
        delistCount = 0;
    }
}
