/* Stand-in for the WeChat mini-shop SDK (outside code): one shop coupon. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon;

import lombok.Data;

@Data
public class CouponDto {
    private Long couponId;
    private Integer type;
    private Integer status;
    /** yyyy-MM-dd HH:mm:ss */
    private String createTime;
    private String updateTime;
    private CouponInfo couponInfo;
    private StockInfo stockInfo;
}
