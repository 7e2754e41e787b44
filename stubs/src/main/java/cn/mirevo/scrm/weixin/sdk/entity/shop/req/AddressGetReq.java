/* Stand-in for the WeChat mini-shop SDK (outside code): request for the shop address book. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class AddressGetReq {
    private Integer offset;
    private Integer limit;
}
