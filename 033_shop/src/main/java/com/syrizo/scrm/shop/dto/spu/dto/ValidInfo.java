/*
 * Describes when a coupon is valid, either as a fixed start/end window (type 1) or as a day count
 * (type 2). validate() enforces only the fields that the chosen type needs.
 */
package com.syrizo.scrm.shop.dto.spu.dto;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 券生效信息
 *
 */
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ValidInfo {

    //生效时间类型(取值1或2)
    private Integer validType;
    //有效天数,validType为2时必填,取值1-365
    private Integer validDayNum;
    //有效开始时间
    private Integer startTime;
    //有效结束时间
    private Integer endTime;

    /**
     * 校验生效时间
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(validType) && validType >= 1 && validType <= 2,
                "validType不能为空,取值为[1,2]");
        // validType cannot be null here, because the previous check already threw otherwise.
        if (validType.equals(1)) {
            Preconditions.checkArgument(Objects.nonNull(startTime) && Objects.nonNull(endTime) && endTime > startTime,
                    "startTime,endTime不能为空,且结束时间要大于开始时间");
            // Integer division by 24*3600 treats the times as seconds and drops partial days. A
            // span of 365 days plus 86399 seconds gives 365 and passes, while 366 full days gives
            // 366 and fails.
            Preconditions.checkArgument((endTime - startTime) / (24 * 3600) <= 365, "时间范围不能大于365天");
        } else if (validType.equals(2)) {
            Preconditions.checkArgument(Objects.nonNull(validDayNum) && validDayNum >= 1 && validDayNum <= 365,
                    "validDayNum不能为空,最小为1,最大为365");
        }
    }
}
