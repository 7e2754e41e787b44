/*
 * Holds the filters and paging for an after-sale list query. Callers may set any of the three
 * coded filters and should call validate before using them. validate rejects a code that its enum
 * does not know and lets an unset filter through.
 */
package com.syrizo.scrm.shop.dto.aftersale;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.shop.enums.WxShopAfterSaleReason;
import com.syrizo.scrm.shop.enums.WxShopAfterSaleStatus;
import com.syrizo.scrm.shop.enums.WxShopAfterSaleType;

import lombok.Data;

@Data
public class AfterSaleListReqDto {
    /**
     * 售后类型
     */
    private Integer afterSaleType;

    /**
     * 售后原因
     */
    private Integer afterSaleReason;

    /**
     * 售后单状态
     */
    private Integer afterSaleStatus;

    /**
     * 分页
     */
    private PageDto pageDto;
    /**
     * Fails with IllegalArgumentException and the given message at the first failing check, in the
     * order type, reason, status. Only these three coded filters are checked.
     */
    public void validate() {
        // A null filter means no restriction, so it is skipped rather than treated as invalid.
        if (afterSaleType != null) {
            Preconditions.checkArgument(WxShopAfterSaleType.isExistByType(afterSaleType), "afterSaleType不存在");
        }

        if (afterSaleReason != null) {
            Preconditions.checkArgument(WxShopAfterSaleReason.isExistByType(afterSaleReason), "afterSaleReason不存在");
        }

        if (afterSaleStatus != null) {
            Preconditions.checkArgument(WxShopAfterSaleStatus.isExistByStatus(afterSaleStatus), "afterSaleStatus不存在");
        }
    }
}
