/* Stand-in for the WeChat Work SDK (outside code): the customer-tag API handed an access token, calling WeChat's externalcontact API at qyapi.api.url. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import cn.mirevo.wework.sdk.entity.external.croptag.MarkTagParams;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.Collections;
import org.springframework.stereotype.Component;

@Component
public class ExternalTagApi extends WeworkApiSupport {

    /** The corp's tag groups with their tags, all of them or those of the given group or tag ids. */
    public java.util.List<cn.mirevo.wework.sdk.entity.external.croptag.CorpTagGroup> list(String accessToken, java.util.List<String> groupIds,
            java.util.List<String> tagIds) {
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        if (tagIds != null) {
            body.put("tag_id", tagIds);
        }
        if (groupIds != null) {
            body.put("group_id", groupIds);
        }
        JsonNode answer = post("/cgi-bin/externalcontact/get_corp_tag_list?access_token={token}", Collections.singletonMap("token", accessToken),
                body, JsonNode.class);
        java.util.List<cn.mirevo.wework.sdk.entity.external.croptag.CorpTagGroup> groups = new java.util.ArrayList<>();
        for (JsonNode group : answer.path("tag_group")) {
            groups.add(cn.mirevo.wework.sdk.utils.JacksonUtils.getInstance().convertValue(group,
                    cn.mirevo.wework.sdk.entity.external.croptag.CorpTagGroup.class));
        }
        return groups;
    }

    /** Adds and removes the tags a member has on a customer. */
    public void markTag(String accessToken, MarkTagParams params) {
        post("/cgi-bin/externalcontact/mark_tag?access_token={token}", Collections.singletonMap("token", accessToken), params,
                JsonNode.class);
    }
}
