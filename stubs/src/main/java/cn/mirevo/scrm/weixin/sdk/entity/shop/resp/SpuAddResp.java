/* Stand-in for the WeChat mini-shop SDK (outside code): answer of a product add. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class SpuAddResp extends ErrorCode {
    private DataInfo data;

    @lombok.Data
    public static class DataInfo {
        private Long productId;
        private String outProductId;
        private String createTime;
    }
}
