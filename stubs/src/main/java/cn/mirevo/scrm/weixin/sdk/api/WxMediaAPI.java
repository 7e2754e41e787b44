/* Stand-in for the WeChat official-account / mini-program SDK (outside code): temporary media upload, over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api;

import cn.mirevo.scrm.weixin.sdk.entity.media.MediaResult;
import cn.mirevo.scrm.weixin.sdk.enums.WxMediaType;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WxMediaAPI {

    @Autowired
    private WxApiClient client;

    public MediaResult upload(String accessToken, WxMediaType type, File file) {
        Map<String, String> query = new HashMap<>();
        query.put("access_token", accessToken);
        query.put("type", type.getType());
        return client.upload("/cgi-bin/media/upload", query, file, MediaResult.class);
    }
}
