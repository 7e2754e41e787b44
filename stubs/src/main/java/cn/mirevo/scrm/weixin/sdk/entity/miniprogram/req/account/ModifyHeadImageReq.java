/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the ModifyHeadImageReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account;

import lombok.Data;

@Data
public class ModifyHeadImageReq {
    private String headImgMediaId;
    private String x1;
    private String x2;
    private String y1;
    private String y2;
}
