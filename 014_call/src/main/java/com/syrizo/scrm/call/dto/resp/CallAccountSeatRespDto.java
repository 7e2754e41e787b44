/*
 * One seat of an outbound line, used both as an imported row and as a seat list row, with whether
 * a merchant holds it.
 */
package com.syrizo.scrm.call.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 外呼线路的一个坐席：导入时的一行，也是坐席列表的一行
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallAccountSeatRespDto {
    private String num;

    /** 坐席编号 */
    private String seat;

    /** 外显号 */
    private String phone;

    /** 归属地 */
    private String city;

    /** 是否已被商户占用 */
    private Boolean used;

    /** 占用的商户名 */
    private String name;
}
