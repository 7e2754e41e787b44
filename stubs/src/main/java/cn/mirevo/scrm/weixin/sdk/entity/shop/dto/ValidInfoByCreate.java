/* Stand-in for the WeChat mini-shop SDK (outside code): coupon validity sent when creating a coupon (times in seconds). */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import lombok.Data;

@Data
public class ValidInfoByCreate {
    private Integer validType;
    private Integer validDayNum;
    private Long startTime;
    private Long endTime;
}
