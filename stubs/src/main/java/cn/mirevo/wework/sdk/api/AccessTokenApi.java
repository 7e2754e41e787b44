/* Stand-in for the WeChat Work SDK (outside code): gets a corp's access token from WeChat Work's gettoken. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.AccessToken;
import com.google.common.collect.ImmutableMap;
import org.springframework.stereotype.Component;

@Component
public class AccessTokenApi extends WeworkApiSupport {

    public AccessToken getAccessToken(String corpId, String secret) {
        return get("/cgi-bin/gettoken?corpid={corpid}&corpsecret={secret}",
                ImmutableMap.of("corpid", String.valueOf(corpId), "secret", String.valueOf(secret)), AccessToken.class);
    }
}
