/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the ChangeWxaSearchStatusReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account;

import lombok.Data;

@Data
public class ChangeWxaSearchStatusReq {
    private Integer status;
}
