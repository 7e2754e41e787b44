/* Stand-in for the WeChat Work SDK (outside code): the service provider's provider_access_token, and who signed in by scan-to-login. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.provider.LoginInfo;
import cn.mirevo.wework.sdk.entity.provider.ProviderToken;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class ProviderApi extends WeworkApiSupport {

    public ProviderToken getProviderToken(String corpId, String providerSecret) {
        Map<String, String> body = new HashMap<>();
        body.put("corpid", corpId);
        body.put("provider_secret", providerSecret);
        return post("/cgi-bin/service/get_provider_token", Collections.emptyMap(), body, ProviderToken.class);
    }

    /** Who signed in with the code WeChat Work's scan-to-login handed back. */
    public LoginInfo getLoginInfo(String providerAccessToken, String authCode) {
        return post("/cgi-bin/service/get_login_info?access_token={token}",
                Collections.singletonMap("token", String.valueOf(providerAccessToken)),
                Collections.singletonMap("auth_code", authCode), LoginInfo.class);
    }
}
