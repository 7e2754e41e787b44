/*
 * Response holding extension counts: ordinary-call total, double-call total, and how many
 * extensions are already used.
 */
package com.syrizo.scrm.call.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CallExtenCountRespDto {
    /**
     * 普通电话分机数
     */
    private Integer total;
    /**
     * 双呼分机数
     */
    private Integer doubleTotal;
    /**
     * 已使用分机数
     */
    private Integer used;
}
