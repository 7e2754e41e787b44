/* Stand-in for the WeChat Work SDK (outside code): the customer-tag API handed an access token, calling WeChat's externalcontact API at qyapi.api.url. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import cn.mirevo.wework.sdk.entity.external.croptag.MarkTagParams;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.Collections;
import org.springframework.stereotype.Component;

@Component
public class ExternalTagApi extends WeworkApiSupport {

    /** Adds and removes the tags a member has on a customer. */
    public void markTag(String accessToken, MarkTagParams params) {
        post("/cgi-bin/externalcontact/mark_tag?access_token={token}", Collections.singletonMap("token", accessToken), params,
                JsonNode.class);
    }
}
