/* Stand-in for the WeChat mini-shop SDK (outside code): the shop address book. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.address.AddressItemDto;
import java.util.List;
import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class AddressGetResp extends ErrorCode {
    private List<AddressItemDto> addressList;
    private Integer totalNum;
}
