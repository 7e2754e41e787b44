/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the JsCode2SessionReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req;

import lombok.Data;

@Data
public class JsCode2SessionReq {
    private String appId;
    private String componentAccessToken;
    private String componentAppId;
    private String jsCode;
}
