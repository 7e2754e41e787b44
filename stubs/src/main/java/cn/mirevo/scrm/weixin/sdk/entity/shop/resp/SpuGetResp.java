/* Stand-in for the WeChat mini-shop SDK (outside code): answer of a product query. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpuItemDto;
import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class SpuGetResp extends ErrorCode {
    private DataInfo data;

    @lombok.Data
    public static class DataInfo {
        private SpuItemDto spu;
    }
}
