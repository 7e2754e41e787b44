/*
 * Response pairing an after-sale record with its related order information.
 */
package com.syrizo.scrm.shop.dto.aftersale;

import lombok.Data;

@Data
public class AfterSaleDetailRespDto {

    private AfterSaleInfoDto afterSaleInfo;
    private AfterSaleOrderInfoDto orderInfo;
}
