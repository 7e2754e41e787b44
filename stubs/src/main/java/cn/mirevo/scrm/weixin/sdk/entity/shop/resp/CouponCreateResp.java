/* Stand-in for the WeChat mini-shop SDK (outside code): answer of a coupon create/update. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class CouponCreateResp extends ErrorCode {
    private DataInfo data;

    @lombok.Data
    public static class DataInfo {
        private Long couponId;
    }
}
