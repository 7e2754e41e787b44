/* Stand-in for the WeChat mini-shop SDK (outside code): request of a page of coupons. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class CouponGetListReq {
    private Integer status;
    /** yyyy-MM-dd HH:mm:ss */
    private String startCreateTime;
    private String endCreateTime;
    private Integer page;
    private Integer pageSize;
}
