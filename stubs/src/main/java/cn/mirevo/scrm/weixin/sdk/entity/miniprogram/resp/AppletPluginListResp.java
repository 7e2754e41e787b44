/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the AppletPluginListResp data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp;

import java.util.List;

import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.PluginInfo;

import lombok.Data;

@Data
public class AppletPluginListResp {
    private List<PluginInfo> applyList;
    private List<PluginInfo> pluginList;
}
