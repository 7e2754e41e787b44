/* Stand-in for the WeChat Work SDK (outside code): the service provider's id conversions for customized apps (corp id to open corp id). */
package cn.mirevo.wework.sdk.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import java.util.Collections;
import org.springframework.stereotype.Component;

@Component
public class CustomizedApi extends WeworkApiSupport {

    public String getOpenCorpId(String providerAccessToken, String corpId) {
        JsonNode answer = post("/cgi-bin/service/corpid_to_opencorpid?provider_access_token={token}",
                ImmutableMap.of("token", String.valueOf(providerAccessToken)),
                Collections.singletonMap("corpid", corpId), JsonNode.class);
        return answer.path("open_corpid").asText(null);
    }
}
