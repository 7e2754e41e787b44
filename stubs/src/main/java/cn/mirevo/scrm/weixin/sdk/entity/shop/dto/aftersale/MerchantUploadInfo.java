/* Stand-in for the WeChat mini-shop SDK (outside code): what the merchant gave on an after-sale order. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale;

import java.util.List;
import lombok.Data;

@Data
public class MerchantUploadInfo {
    private String rejectReason;
    private List<String> refundCertifycates;
}
