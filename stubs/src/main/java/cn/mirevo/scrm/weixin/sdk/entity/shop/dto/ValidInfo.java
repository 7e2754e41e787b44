/* Stand-in for the WeChat mini-shop SDK (outside code): a coupon's validity as the shop answers it. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import lombok.Data;

@Data
public class ValidInfo {
    /** COUPON_VALID_TYPE_TIME or COUPON_VALID_TYPE_DAY */
    private String validType;
    private Integer validDayNum;
    /** yyyy-MM-dd HH:mm:ss, only for a time range */
    private String startTime;
    private String endTime;
}
