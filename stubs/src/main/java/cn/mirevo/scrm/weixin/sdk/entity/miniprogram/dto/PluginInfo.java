/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the PluginInfo data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto;

import lombok.Data;

@Data
public class PluginInfo {
    private String appId;
    private Integer status;
}
