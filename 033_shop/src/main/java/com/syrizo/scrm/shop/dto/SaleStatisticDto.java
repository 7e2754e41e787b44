/*
 * Carries three Long sale counts, with accessors, equals and toString from Lombok @Data.
 */
package com.syrizo.scrm.shop.dto;

import lombok.Data;

@Data
public class SaleStatisticDto {

    private Long orderCount;

    private Long totalSaleCount;
    private Long distinctOpenIdCount;
}
