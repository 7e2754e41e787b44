/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the ApplyPluginReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req;

import lombok.Data;

@Data
public class ApplyPluginReq {
    private String pluginAppId;
    private String reason;
}
