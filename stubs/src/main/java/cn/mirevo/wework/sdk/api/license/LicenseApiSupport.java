/* Stand-in for the WeChat Work SDK (outside code): the POST its interface-licence clients share, against qyapi.api.url with the service provider's provider_access_token. */
package cn.mirevo.wework.sdk.api.license;

import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import cn.mirevo.wework.sdk.exception.WeworkException;
import com.syrizo.scrm.token.service.ProviderTokenService;
import java.util.Collections;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

abstract class LicenseApiSupport extends WeworkApiSupport {

    /** The program's source of the provider token. */
    @Autowired
    private ObjectProvider<ProviderTokenService> tokenService;

    /** POSTs the body as JSON with the provider token of providerCorpId (the configured provider when null). */
    <T> T postForProvider(String path, String providerCorpId, Object body, Class<T> type) {
        ProviderTokenService tokens = tokenService.getIfAvailable();
        String token = tokens == null ? null
                : providerCorpId == null ? tokens.getProviderToken() : tokens.getProviderToken(providerCorpId);
        if (token == null || token.isEmpty()) {
            throw new WeworkException(41001, "provider_access_token missing, corpId=" + providerCorpId);
        }
        return post(path + "?provider_access_token={token}", Collections.singletonMap("token", token), body, type);
    }
}
