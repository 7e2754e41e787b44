/* Stand-in for the WeChat mini-shop SDK (outside code): one address of the shop address book. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.address;

import com.syrizo.scrm.order.dto.AddressInfo;
import lombok.Data;

@Data
public class AddressItemDto {
    private Long addressId;
    private String name;
    private AddressInfo addressInfo;
    private String landline;
    private Integer defaultSend;
    private Integer defaultRecieve;
}
