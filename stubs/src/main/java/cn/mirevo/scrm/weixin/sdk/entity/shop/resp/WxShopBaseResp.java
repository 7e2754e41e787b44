/* Stand-in for the WeChat mini-shop SDK (outside code): errcode and errmsg of every shop answer. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import lombok.Data;

@Data
public class WxShopBaseResp {
    private Integer errcode;
    private String errmsg;
}
