/* Stand-in for the WeChat mini-shop SDK (outside code): return and company address of a shop. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import com.syrizo.scrm.order.dto.AddressInfo;
import lombok.Data;

@Data
public class ReturnInfo {
    private AddressInfo addressInfo;
    private String mail;
    private AddressInfo companyAddress;
}
